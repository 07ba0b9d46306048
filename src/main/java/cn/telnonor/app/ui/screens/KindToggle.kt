package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbSurface
import cn.telnonor.app.ui.theme.duoEdge
import cn.telnonor.app.ui.theme.duoGreenEdge

/** 支出/收入切换：选中的一项为绿色立体按钮，另一项为白色。 */
@Composable
internal fun KindToggle(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    DuoButton(
        onClick = onClick,
        modifier = modifier.semantics { this.selected = selected },
        fill = if (selected) bbGreen else bbSurface,
        edge = if (selected) duoGreenEdge else duoEdge,
        radius = 14.dp,
        padding = PaddingValues(vertical = 12.dp),
    ) {
        Text(label, color = if (selected) Color.White else bbInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
