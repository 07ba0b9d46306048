/*
 * Shows the add sheet's bold white 18sp heading, picking its label from the shared kind state.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.getTr

@Composable
private fun addSheetKindLabel(kind: MutableState<String>) {
    // Only "in" selects the first label; any other kind, including "out", gets the second.
    Text(getTr(if (kind.value == "in") "保存这一笔" else "记一笔"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
