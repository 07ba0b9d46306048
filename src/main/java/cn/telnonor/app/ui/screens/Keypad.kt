package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbSurface
import cn.telnonor.app.ui.theme.duoEdge

/** 金额键盘：数字、小数点和退格（"del"）。小数位的限制由调用方的 tapKey 负责。 */
@Composable
internal fun Keypad(onKey: (String) -> Unit) {
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(".", "0", "del"),
    )
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { k ->
                    DuoButton(
                        onClick = { onKey(k) },
                        modifier = Modifier.weight(1f).testTag("keypad.$k"),
                        fill = bbSurface,
                        edge = duoEdge,
                        radius = 12.dp,
                        padding = PaddingValues(vertical = 12.dp),
                    ) {
                        if (k == "del") {
                            Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "退格".tr, tint = bbInk)
                        } else {
                            Text(k, color = bbInk, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
