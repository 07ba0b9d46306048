/*
 * Wraps the send-code button's click as a callable object holding the screen's state holders; each
 * call marks sending, clears messages and launches sendRegisterCode in the given scope.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.telnonor.app.data.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** AuthScreen 内的按钮点击回调：保存捕获的 Compose 状态，调用时交给顶层处理函数。 */
internal class SendRegisterCodeClick(
    private val scope: CoroutineScope,
    private val code: MutableState<String>,
    private val hint: MutableState<String>,
    private val password: MutableState<String>,
    private val nickname: MutableState<String>,
    private val under14: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val cooldown: MutableIntState,
    private val sending: MutableState<Boolean>,
    private val store: AppStore,
    private val id: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        sending.value = true; err.value = ""; hint.value = ""
        // Reads and trims id at click time; sendRegisterCode resets sending when it finishes.
        scope.launch { sendRegisterCode(store, id.value.trim(), code, hint, cooldown, err, sending) }
    }
}
