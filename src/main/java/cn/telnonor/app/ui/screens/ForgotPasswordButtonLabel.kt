/*
 * Renders the reset-password button label, showing a wait message while the shared busy flag is
 * true. Either string passes through tr and is drawn in bold white 16sp text.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.tr

internal class ForgotPasswordButtonLabel(
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Text(
            (if (busy.value) "请稍候…" else "重置密码并登录").tr,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
