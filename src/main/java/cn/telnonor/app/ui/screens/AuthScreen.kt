/*
 * Shows the sign-in / sign-up screen and the password reset screen, built from shared text fields,
 * a two-way segment switch and a code button with a countdown. Each screen keeps its form in
 * remembered state. Button handlers check input locally with bbIdentifierType and bbPasswordOK,
 * set an error text and stop at the first failure. Otherwise they mark the screen busy or sending
 * and launch a coroutine that calls a helper with the raw state holders, so the helper can write
 * the code, messages, cooldown and flags back. A cooldown above zero drives a one-second countdown
 * that also keeps the code button disabled.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.bbIdentifierType
import cn.telnonor.app.data.bbPasswordOK
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.theme.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 登录/注册页：手机号或邮箱 + 密码；注册另需昵称、年龄段与验证码，未满 14 岁需监护人同意。
@Suppress("UNUSED_VALUE")
@Composable
fun AuthScreen(store: AppStore, onClose: () -> Unit = {}) {
    // 忘记密码时切换到找回密码页。
    var showForgot by remember { mutableStateOf(false) }
    // While showForgot is true, the reset screen is drawn instead and the return skips everything
    // below, so the effect and remembered form state after this point are not composed; on coming
    // back they start again from their initial values.
    if (showForgot) {
        // The reset screen's onClose only flips the flag back, returning to this screen rather
        // than calling this screen's own onClose.
        ForgotPasswordScreen(store, onClose = { showForgot = false })
        return
    }

    // 登录成功（user 非空）后自动关闭。
    LaunchedEffect(store.user?.id) { if (store.user != null) onClose() }

    // mode: 0=login, 1=register
    // The helpers (submitAuth, sendRegisterCode, AuthScreenButtonLabel) take the state holders;
    // the screen reads and writes them through the delegated vars.
    val modeState = remember { mutableIntStateOf(0) }
    // mode only takes 0 or 1, because the segment passes just those two values and every branch
    // below tests mode == 0 or mode == 1.
    var mode by modeState
    var identifier by remember { mutableStateOf("") }
    // The identifier and password fields are shared by both modes; switching mode keeps their text
    // and only clears the messages.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val nicknameState = remember { mutableStateOf("") }
    var nickname by nicknameState
    // 年龄段：false=14 岁及以上；true=未满 14 岁（需监护人同意）
    val under14State = remember { mutableStateOf(false) }
    var under14 by under14State
    // Picking under 14 is not enough to register: guardianAgreed must also be true before the main
    // button enables or a code is sent.
    var guardianAgreed by remember { mutableStateOf(false) }
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    // Lowered only by the countdown effect below; raising it is left to the helper this holder is
    // passed to, and 0 means a code may be sent.
    val cooldownState = remember { mutableIntStateOf(0) }  // 验证码重发冷却（秒）
    var cooldown by cooldownState
    // error and success are shown in red and green above the main button; each handler clears them
    // before starting a request.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val successState = remember { mutableStateOf("") }
    var success by successState
    // Coroutines launched from this scope belong to this composition and are cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()

    // 验证码重发倒计时：每秒减一。
    LaunchedEffect(cooldown) {
        // The effect is keyed on cooldown, so each decrement restarts it: from 60 it waits a
        // second and sets 59, restarts, and so on until 0, where the check fails and the countdown
        // stops; a new value set by the send helper starts the chain again.
        if (cooldown > 0) {
            delay(1000)
            cooldown--
        }
    }

    // systemBarsPadding keeps content clear of the status and navigation bars; the inner column
    // scrolls so the longer register form still fits on small screens.
    Box(
        Modifier
            .fillMaxSize()
            .background(bbBg)
            .systemBarsPadding(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            // 品牌标识
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(bbGreen),
                contentAlignment = Alignment.Center,
            ) { Text("省", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold) }
            // The title follows mode, so tapping the segment switches it at once.
            Text(
                if (mode == 0) getTr("欢迎回来") else getTr("创建账号"),
                color = bbInk,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(getTr("记好每一笔，存下每一分"), color = bbInk2, fontSize = 14.sp)

            // 登录/注册切换（segment）
            Segmented(mode) { mode = it; error = ""; success = "" }

            // 手机号或邮箱
            AuthField(identifier, { identifier = it }, getTr("手机号或邮箱"), Icons.Filled.MailOutline)
            // 密码（注册时 ≥8 位含大小写）
            AuthField(
                password,
                { password = it },
                if (mode == 0) getTr("密码") else getTr("密码（≥8位，含大小写字母）"),
                Icons.Filled.Lock,
                isPassword = true,
            )

            // Register-only fields; in login mode nickname, age, consent and code are hidden but
            // their state is kept, so switching back shows them as they were.
            if (mode == 1) {
                // 昵称
                AuthField(nickname, { nickname = it }, getTr("昵称"), Icons.Filled.SentimentSatisfied)
                // 年龄段选择（未满 14 岁需监护人同意）
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                    Text(getTr("年龄段"), color = bbInk, fontSize = 14.sp)
                    // Choosing 14 and over also clears guardianAgreed, so going back to under 14
                    // requires ticking consent anew.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { under14 = false; guardianAgreed = false },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio and its whole row run the same handler, so tapping either
                        // gives the same result.
                        RadioButton(selected = !under14, onClick = { under14 = false; guardianAgreed = false })
                        Text(getTr("14 岁及以上"), color = bbInk)
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { under14 = true },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Picking under 14 leaves guardianAgreed as it was.
                        RadioButton(selected = under14, onClick = { under14 = true })
                        Text(getTr("未满 14 岁"), color = bbInk)
                    }
                    // The consent checkbox exists only while under14 is true.
                    if (under14) {
                        // 监护人同意（未同意时注册按钮不可用）
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { guardianAgreed = !guardianAgreed },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The row toggles the flag and the checkbox sets it directly; both
                            // write the same state.
                            Checkbox(checked = guardianAgreed, onCheckedChange = { guardianAgreed = it })
                            Text(getTr("监护人已同意"), color = bbInk)
                        }
                    }
                }

                // 验证码 + 发送
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) replaces the default full-width modifier so the field takes
                    // whatever width the send button leaves; numberOnly asks for a numeric
                    // keyboard.
                    AuthField(code, { code = it }, getTr("验证码"), Icons.Filled.VerifiedUser, numberOnly = true, modifier = Modifier.weight(1f))
                    SendCodeButton(cooldown = cooldown, sending = sending) {
                        // The trimmed text is validated and sent, while the field keeps what was
                        // typed.
                        val idText = identifier.trim()
                        // Checks run as identifier, then password, then consent; the first failure
                        // sets error and returns without touching success.
                        if (bbIdentifierType(idText) == null) {
                            error = getTr("请输入有效的手机号或邮箱")
                            return@SendCodeButton
                        }
                        // The password is checked before a code is requested, so a code is never
                        // sent for a password the final submit would reject.
                        if (!bbPasswordOK(password)) {
                            error = getTr("密码至少 8 位，且需同时包含大写和小写字母")
                            return@SendCodeButton
                        }
                        if (under14 && !guardianAgreed) {
                            error = getTr("请先获得监护人同意")
                            return@SendCodeButton
                        }
                        // 发送中或冷却中不重复发送
                        if (!sending && cooldown <= 0) {
                            // The guard repeats the button's own disabled state; sending is set
                            // before the coroutine starts, so the button turns grey and shows the
                            // sending label on the next frame.
                            sending = true; error = ""; success = ""
                            scope.launch {
                                // The holders let the helper fill in the code, write success or
                                // error text, start the cooldown and reset sending.
                                sendRegisterCode(store, idText, codeState, successState, cooldownState, errorState, sendingState)
                            }
                        }
                    }
                }
            }

            // Success and error can both be shown at once; only the handlers clear them.
            if (success.isNotEmpty()) {
                Text(success, color = bbGreen, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
            }
            if (error.isNotEmpty()) {
                Text(error, color = bbRed, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
            }

            // Ignores taps while busy; in login mode no local check runs and the trimmed
            // identifier goes straight to submitAuth. Busy is set before launching, so repeat taps
            // do nothing. The button is enabled when not busy and either in login mode, aged 14 or
            // over, or with consent: mode 1, under14 true and guardianAgreed false gives disabled.
            DuoButton(
                onClick = {
                    if (busy) return@DuoButton
                    val idText = identifier.trim()
                    // 注册时先做本地校验，失败不发起请求
                    if (mode == 1) {
                        // Register checks run in the order consent, identifier, password,
                        // nickname, code, which differs from the send button's order; the first
                        // failure sets error and stops.
                        if (under14 && !guardianAgreed) {
                            error = getTr("请先获得监护人同意")
                            return@DuoButton
                        }
                        if (bbIdentifierType(idText) == null) {
                            error = getTr("请输入有效的手机号或邮箱")
                            return@DuoButton
                        }
                        if (!bbPasswordOK(password)) {
                            error = getTr("密码至少 8 位，且需同时包含大写和小写字母")
                            return@DuoButton
                        }
                        // The nickname only has to be non-blank after trimming; the code below is
                        // only checked for being empty.
                        if (nickname.trim().isEmpty()) {
                            error = getTr("请填写昵称")
                            return@DuoButton
                        }
                        if (code.isEmpty()) {
                            error = getTr("请先获取并填写验证码")
                            return@DuoButton
                        }
                    }
                    busy = true; error = ""
                    scope.launch {
                        // 结束后解除忙碌状态
                        submitAuth(store, idText, modeState, passwordState, nicknameState, codeState, under14State, errorState, busyState)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && (mode == 0 || !under14 || guardianAgreed),
                padding = PaddingValues(vertical = 15.dp),
            ) {
                // The label reads the busy and mode holders, so it follows both without extra
                // parameters.
                AuthScreenButtonLabel(busyState, modeState)
            }

            // 登录模式下提供忘记密码入口
            if (mode == 0) {
                // The link exists only in login mode and sets showForgot, which swaps in the whole
                // reset screen on the next recomposition.
                Text(
                    getTr("忘记密码？"),
                    color = bbGreen,
                    fontSize = 13.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showForgot = true },
                )
            }
            // 协议同意说明
            Text(getTr("登录即代表同意《用户协议》和《隐私政策》"),
                color = bbInk2, fontSize = 11.sp)

            // Leaves without signing in by calling the same onClose used after a successful
            // sign-in.
            Text(
                getTr("暂不登录，先逛逛"),
                color = bbInk2,
                fontSize = 13.sp,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clickable { onClose() },
            )

            // The bottom spacer keeps the last link off the screen edge when scrolled to the end.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Two halves of equal weight; the half whose index equals mode is filled, and a tap reports that
 * half's index, 0 or 1, to onModeChange.
 */
@Composable
private fun Segmented(mode: Int, onModeChange: (Int) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bbSurface)
            .border(1.dp, bbLine, RoundedCornerShape(10.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SegHalf(getTr("登录"), selected = mode == 0, Modifier.weight(1f)) { onModeChange(0) }
        SegHalf(getTr("注册"), selected = mode == 1, Modifier.weight(1f)) { onModeChange(1) }
    }
}

/**
 * clip comes before background so the fill follows the rounded shape, and clickable comes before
 * padding so the padded area is tappable too.
 */
@Composable
private fun SegHalf(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) bbGreen else Color.Transparent)
            .clickable { onClick() }
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Color.White else bbInk2,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// 验证码发送按钮：冷却中显示剩余秒数，发送中或冷却中不可点击
@Composable
private fun SendCodeButton(cooldown: Int, sending: Boolean, onClick: () -> Unit) {
    // active is true while counting down or sending; then the button turns grey and ignores
    // clicks. The label shows seconds first (42s even if sending is still true), then the sending
    // text, then the default.
    val active = cooldown > 0 || sending
    Box(
        Modifier
            .height(54.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) bbLine else bbGreen)
            .clickable(enabled = !active) { onClick() }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (cooldown > 0) "${cooldown}s" else (if (sending) getTr("发送中") else getTr("发送验证码")),
            color = if (active) bbInk2 else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Single-line outlined field with a leading icon and the screen's colors. isPassword masks the
 * text and wins over numberOnly in the keyboard choice; with neither flag the Email keyboard is
 * used, including for the nickname field. Passing a modifier replaces the full-width default.
 */
@Composable
fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leading: ImageVector,
    isPassword: Boolean = false,
    numberOnly: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(placeholder, color = bbInk2, fontSize = 15.sp) },
        leadingIcon = { Icon(leading, null, Modifier.size(20.dp), tint = bbInk2) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                isPassword -> KeyboardType.Password
                numberOnly -> KeyboardType.Number
                else -> KeyboardType.Email
            },
        ),
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = bbInk,
            unfocusedTextColor = bbInk,
            focusedContainerColor = bbSurface,
            unfocusedContainerColor = bbSurface,
            focusedBorderColor = bbGreen,
            unfocusedBorderColor = bbLine,
            cursorColor = bbGreen,
        ),
    )
}

// 找回密码：手机号或邮箱 + 验证码 + 新密码
@Suppress("UNUSED_VALUE")
@Composable
fun ForgotPasswordScreen(store: AppStore, onClose: () -> Unit) {
    // Same layout of state as the sign-up part: hint takes the role of success, and the cooldown
    // effect below counts down the same way.
    var identifier by remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val cooldownState = remember { mutableIntStateOf(0) }
    var cooldown by cooldownState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val hintState = remember { mutableStateOf("") }
    var hint by hintState
    val scope = rememberCoroutineScope()

    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown--
        }
    }

    // The scaffold's inner padding is applied before scrolling, so content starts below its bar;
    // its close action is this screen's onClose.
    BbDetailScaffold(getTr("找回密码"), onClose) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(getTr("用注册时的手机号或邮箱接收验证码，设置新密码。"),
                color = bbInk2, fontSize = 14.sp)
            AuthField(identifier, { identifier = it }, getTr("手机号或邮箱"), Icons.Filled.MailOutline)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AuthField(code, { code = it }, getTr("验证码"), Icons.Filled.VerifiedUser, numberOnly = true, modifier = Modifier.weight(1f))
                // Unlike the sign-up button, there is no consent check; the identifier and then
                // the new password must pass before a code is requested.
                SendCodeButton(cooldown = cooldown, sending = sending) {
                    val idText = identifier.trim()
                    if (bbIdentifierType(idText) == null) {
                        error = getTr("请输入有效的手机号或邮箱")
                        return@SendCodeButton
                    }
                    if (!bbPasswordOK(password)) {
                        error = getTr("密码至少 8 位，且需同时包含大写和小写字母")
                        return@SendCodeButton
                    }
                    // sending is set before launching, so the button greys out at once and a
                    // second tap does not start another request.
                    if (!sending && cooldown <= 0) {
                        sending = true; error = ""; hint = ""
                        scope.launch {
                            // The holders let sendResetCode fill in the code, write hint or error
                            // text, start the cooldown and reset sending.
                            sendResetCode(store, idText, codeState, hintState, cooldownState, errorState, sendingState)
                        }
                    }
                }
            }
            // The new password sits below the code row, but the send button already requires it to
            // pass bbPasswordOK.
            AuthField(password, { password = it }, getTr("新密码（≥8位，含大小写字母）"), Icons.Filled.Lock, isPassword = true)
            // hint and error can both be shown; only the handlers clear them.
            if (hint.isNotEmpty()) Text(hint, color = bbGreen, fontSize = 13.sp)
            if (error.isNotEmpty()) Text(error, color = bbRed, fontSize = 13.sp)
            // Checks run as identifier, code, then password; there is no busy return in this
            // handler, so only the disabled state blocks taps while busy.
            DuoButton(
                onClick = {
                    val idText = identifier.trim()
                    if (bbIdentifierType(idText) == null) {
                        error = getTr("请输入有效的手机号或邮箱")
                        return@DuoButton
                    }
                    if (code.isEmpty()) {
                        error = getTr("请填写验证码")
                        return@DuoButton
                    }
                    if (!bbPasswordOK(password)) {
                        error = getTr("密码至少 8 位，且需同时包含大写和小写字母")
                        return@DuoButton
                    }
                    busy = true; error = ""
                    scope.launch {
                        // resetPassword receives onClose along with the code, password, error and
                        // busy holders.
                        resetPassword(store, idText, onClose, codeState, passwordState, errorState, busyState)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                padding = PaddingValues(vertical = 15.dp),
            ) { ForgotPasswordButtonLabel(busyState).Content() }
        }
    }
}
