/*
 * Requests a password-reset code with the same handling as sendRegisterCode: on success it sets a
 * hint and cooldown, otherwise an error, then clears sending.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.tr

internal suspend fun sendResetCode(
    store: AppStore,
    id: String,
    code: MutableState<String>,
    hint: MutableState<String>,
    cooldown: MutableIntState,
    err: MutableState<String>,
    sending: MutableState<Boolean>
) {
    val r = store.sendCode(id, "reset")
    if (r != null) {
        // A non-empty devCode is copied into code, so the user need not type it.
        if (!r.devCode.isNullOrEmpty()) {
            code.value = r.devCode
            hint.value = "测试模式：验证码已自动填入".tr + "（${r.devCode}）"
        } else {
            hint.value = (if (r.channel == "phone") "验证码短信已发送，请查收" else "验证码邮件已发送，请查收").tr
        }
        cooldown.intValue = 60
    } else err.value = store.errorMessage ?: "验证码发送失败".tr
    sending.value = false
}
