/*
 * Draws the custom icon for one category id, tinted white when that id matches the selected id in
 * the shared icon state and bbInk otherwise.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.telnonor.app.ui.components.customCategoryIcon
import cn.telnonor.app.ui.theme.bbInk

private class CategoryIconOption(
    private val id: String,
    private val icon: MutableState<String>
) {
    @Composable
    fun Content() {
        Icon(
            customCategoryIcon(id),
            id,
            tint = if (id == icon.value) androidx.compose.ui.graphics.Color.White else bbInk
        )
    }
}
