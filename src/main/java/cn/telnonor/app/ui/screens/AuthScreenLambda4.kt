package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.telnonor.app.data.AppStore
import kotlinx.coroutines.CoroutineScope

/**
 * Submit button callback. It holds mode and busy instead of cooldown and id, and forwards them to
 * submitClick on each click.
 */
internal class AuthScreenLambda4(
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
    private val store: AppStore
) : () -> Unit {
    override fun invoke() = submitClick(scope, password, nickname, mode, under14, code, err, busy, hint, sending, store)
}
