/*
 * Sends a follow-up on a feedback thread and reports the result through the caller's draft, error
 * and busy states.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableState

import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.bbApiMessage
import cn.telnonor.app.data.tr

import java.util.concurrent.CancellationException

/** 提交追问；成功清空草稿，失败把原因写到 [error]，结束时总会收起忙碌态。 */
suspend fun submitFollowUp(store: AppStore, threadId: Int, draft: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        store.feedback.sendFollowUp(draft.value, threadId)
        // The draft is cleared only after the send returns, so a failed message stays for retry.
        draft.value = ""
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing as an error.
        if (e is CancellationException) { throw e }
        val msg = bbApiMessage(e) ?: "没发出去，请检查网络后再试".tr
        error.value = msg
    } finally {
        busy.value = false
    }
}
