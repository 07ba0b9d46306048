/*
 * Each invoke marks the form busy, clears the previous error and starts submitAuth in the given
 * scope. The id is trimmed, and the form state is passed on as live state holders.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.telnonor.app.data.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Submit button callback. It holds mode and busy instead of cooldown, and forwards them to
 * submitAuth on each click.
 */
internal class SubmitAuthClick(
    private val scope: CoroutineScope,
    private val password: MutableState<String>,
    private val nickname: MutableState<String>,
    private val mode: MutableIntState,
    private val under14: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val err: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val hint: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val store: AppStore,
    private val id: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // busy and err are set on the click itself, before the coroutine starts, so the form shows
        // the pending state in the same frame.
        busy.value = true; err.value = ""
        // The id is read and trimmed now, but mode, password, nickname, code and under14 are
        // passed as holders, so submitAuth sees whatever they hold when it reads them.
        scope.launch { submitAuth(store, id.value.trim(), mode, password, nickname, code, under14, err, busy) }
    }
}
