/*
 * Renders the auth submit button's bold white label from the busy and mode states that submitAuth
 * also uses.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.tr

@Composable
internal fun AuthScreenButtonLabel(busy: MutableState<Boolean>, mode: MutableIntState) {
    Text(
        (if (busy.value) "请稍候…" else (if (mode.intValue == 0) "登录" else "注册并登录")).tr,
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
