/*
 * Submits the reset code and new password through the store, then closes on success or shows an
 * error, and clears busy.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableState
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.tr

internal suspend fun resetPassword(
    store: AppStore,
    id: String,
    onClose: () -> Unit,
    code: MutableState<String>,
    password: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val ok = store.resetPassword(id, code.value, password.value)
    // Uses fixed fallback text when the store has no error message.
    if (ok) onClose() else err.value = store.errorMessage ?: "重置失败，请重试".tr
    busy.value = false
}
