/*
 * Shows the label of a lesson's done toggle; it reads one shared Boolean state, so its text and
 * colour follow that state on every recomposition.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.theme.bbInk

internal class LessonDoneLabel(private val doneState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // When done, the text is drawn in bbInk instead of white. Both strings pass through tr
        // before display.
        Text(
            (if (doneState.value) "已完成 · 取消标记" else "标记完成").tr,
            color = if (doneState.value) bbInk else Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
