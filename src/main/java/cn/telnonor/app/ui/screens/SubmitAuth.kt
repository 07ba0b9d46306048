/*
 * Logs in or registers depending on mode, reports failure through err and clears busy afterwards.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.tr

internal suspend fun submitAuth(
    store: AppStore,
    id: String,
    mode: MutableIntState,
    password: MutableState<String>,
    nickname: MutableState<String>,
    code: MutableState<String>,
    under14: MutableState<Boolean>,
    err: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Mode 0 logs in with the password alone; other values register with nickname, code and an age
    // label chosen from under14.
    val ok = if (mode.intValue == 0) store.login(id, password.value)
             else store.register(id, password.value, nickname.value, code.value, if (under14.value) "u14-guardian" else "14+")
    if (!ok) err.value = store.errorMessage ?: "出错了，请重试".tr
    busy.value = false
}
