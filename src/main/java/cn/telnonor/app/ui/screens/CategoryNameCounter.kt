/*
 * Shows a category name's normalized character count over CustomCategories.maxNameLength, reading
 * the shared name state so it recomposes on each edit.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.CustomCategories
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbRed

internal class CategoryNameCounter(
    private val name: MutableState<String>
) {
    @Composable
    fun Content() {
        Text(
            "${CustomCategories.characterCount(CustomCategories.normalize(name.value))}/${CustomCategories.maxNameLength}",
            color = if (CustomCategories.characterCount(CustomCategories.normalize(name.value)) > CustomCategories.maxNameLength) {
                bbRed
            } else {
                bbInk2
            },
            fontSize = 12.sp
        )
    }
}
