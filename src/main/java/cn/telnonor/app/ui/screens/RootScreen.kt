/*
 * Picks the top-level screen from the store's phase and lays the update prompt over it. RootScreen
 * starts store.boot() while the phase is LOADING. It shows the onboarding slides and then
 * AuthScreen while the phase is AUTH, and MainScaffold once it is APP. When a sign-in moves AUTH
 * to APP, a dispose hook calls finishOnboarding; the guest path calls it from AuthScreen's onClose
 * instead. UpdateDialog reads the prompt's force flag to decide which ways out it offers, and it
 * clears or skips the prompt through the store.
 */
package cn.telnonor.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Phase
import cn.telnonor.app.data.UpdatePrompt
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbForest
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine

/**
 * 根页面：LOADING 时转圈并启动一次 boot；AUTH 为首次使用（引导页 → 登录）；APP 为主界面。
 * 更新弹窗盖在任何阶段之上。
 */
@Composable
fun RootScreen(store: AppStore) {
    // The store outlives the activity, so boot runs only while it has not left LOADING.
    LaunchedEffect(Unit) {
        if (store.phase == Phase.LOADING) store.boot()
    }

    // Only one branch is composed at a time. When the phase moves on, the old branch is disposed
    // along with its remembered state, such as slidesDone.
    when (store.phase) {
        Phase.LOADING -> Box(Modifier.fillMaxSize().background(bbBg), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = bbGreen)
        }
        Phase.AUTH -> {
            // A sign-in here (login, register, reset) turns the phase to APP in the same step that sets
            // the user, so AuthScreen leaves before its onClose runs; leaving for APP counts as the first run done.
            DisposableEffect(Unit) { onDispose { if (store.phase == Phase.APP) store.finishOnboarding() } }
            // 引导页看完（或跳过）后进入登录页；「暂不登录，先逛逛」结束引导，以访客身份进入。
            var slidesDone by rememberSaveable { mutableStateOf(false) }
            // slidesDone is saved across configuration changes, so rotating the device on the
            // login page does not bring the slides back. It starts over as false only when the
            // AUTH branch is composed afresh.
            if (!slidesDone) OnboardingScreen(onDone = { slidesDone = true })
            else AuthScreen(store, onClose = { store.finishOnboarding() })
        }
        // From here on, MainScaffold gets the whole store and the first-run flow is no longer
        // composed.
        Phase.APP -> MainScaffold(store)
    }

    // This is composed after the phase branch, so the dialog sits on top in every phase, LOADING
    // included. Setting store.update to null is what removes it.
    store.update?.let { UpdateDialog(store, it) }
}

/** 在 App 内（访客从首页或「我的」进入）的登录页：登录成功或选择先逛逛后关闭。 */
@Composable
fun AuthRoute(store: AppStore, navController: NavHostController) {
    // Closing pops back to whichever page opened the login. Unlike the first-run path, it never
    // calls finishOnboarding.
    AuthScreen(store, onClose = { navController.popBackStack() })
}

/**
 * The slide order here is the onboarding order. The dot row and the last-slide check both take
 * their size from this list, so adding a slide needs no change elsewhere. Title and body are raw
 * keys that pass through getTr when drawn.
 */
private val OB_SLIDES = listOf(
    OBSlide(Icons.Filled.MenuBook, Color(0xFFE4EFE7), Color(0xFF35583F), "互动故事", "在真实情境里，练习每一次用钱选择"),
    OBSlide(Icons.Filled.Edit, Color(0xFFFFF4DF), Color(0xFF7A4E1E), "记录一次选择", "花了钱就记一下，三秒搞定，慢慢来就好"),
    OBSlide(Icons.Filled.Savings, Color(0xFFE5EEF7), Color(0xFF355A78), "存钱目标看得见", "设个小目标，进度条一点点涨，存钱也有成就感"),
    OBSlide(Icons.Filled.ChatBubble, Color(0xFFE4EFE7), Color(0xFF35583F), "省钱搭子帮你出主意", "哪里花多了、怎么省下来，搭子用大白话告诉你"),
)

// 首次使用的引导页：跳过 / 下一步，最后一页为开始体验。
@Composable
private fun OnboardingScreen(onDone: () -> Unit) {
    // The saved index survives rotation. It only ever goes up by one per Next tap, and it never
    // passes lastIndex because on the last slide the button calls onDone instead.
    var index by rememberSaveable { mutableIntStateOf(0) }
    val slide = OB_SLIDES[index]
    val last = index == OB_SLIDES.lastIndex
    Column(
        Modifier
            .fillMaxSize()
            .background(bbBg)
            .systemBarsPadding()
            .padding(horizontal = 28.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Skip ends the slides from any page, exactly as finishing them does.
        Text(
            getTr("跳过"),
            color = bbInk2,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onDone() },
        )
        // This weighted spacer and the one below share the leftover height equally, which keeps
        // the icon and text block centred between the skip link and the dots.
        Spacer(Modifier.weight(1f))
        Box(
            Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(slide.tint),
            contentAlignment = Alignment.Center,
        ) { Icon(slide.icon, null, Modifier.size(56.dp), tint = slide.fg) }
        Spacer(Modifier.height(32.dp))
        Text(getTr(slide.title), color = bbInk, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(getTr(slide.body), color = bbInk2, fontSize = 15.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.weight(1f))
        // 页码圆点：当前页为绿色
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current dot is larger and green. With four slides and index 2, the third dot is
            // 10dp and green, and the other three are 8dp.
            OB_SLIDES.indices.forEach { i ->
                Box(
                    Modifier
                        .size(if (i == index) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (i == index) bbGreen else bbLine),
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // With four slides, taps on index 0, 1 and 2 advance to the next slide. At index 3 the
        // same button calls onDone, and its label switches to the start wording.
        DuoButton(
            onClick = { if (last) onDone() else index++ },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (last) getTr("开始体验") else getTr("下一步"), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * 更新弹窗：强制更新不能关闭（只有去更新）；可选更新另有稍后再说与这个版本不再提醒。
 */
@Composable
private fun UpdateDialog(store: AppStore, prompt: UpdatePrompt) {
    // The context is captured during composition so the confirm button's click lambda can start
    // the view intent for the update URL.
    val ctx = LocalContext.current
    // A forced prompt cannot be dismissed. Back and outside taps are turned off in properties,
    // onDismissRequest ignores them, and no dismiss button is supplied, so only the update button
    // remains.
    AlertDialog(
        onDismissRequest = { if (!prompt.force) store.update = null },
        properties = DialogProperties(dismissOnBackPress = !prompt.force, dismissOnClickOutside = !prompt.force),
        title = { Text(if (prompt.force) getTr("需要更新") else getTr("有新版本"), color = bbInk) },
        text = { Text(prompt.note, color = bbInk2) },
        confirmButton = {
            TextButton(onClick = {
                // A forced prompt stays open after the store page is opened.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prompt.url))) }
                if (!prompt.force) store.update = null
            }) { Text(getTr("去更新"), color = bbForest) }
        },
        dismissButton = if (prompt.force) null else {
            {
                Row {
                    // Unlike "稍后再说", this does not clear the prompt here. It hands the decision to
                    // the store's skipUpdate.
                    TextButton(onClick = { store.skipUpdate() }) { Text(getTr("这个版本不再提醒"), color = bbInk2) }
                    Spacer(Modifier.width(4.dp))
                    // Later only clears the current prompt. Nothing is recorded, so the same
                    // prompt can be set again.
                    TextButton(onClick = { store.update = null }) { Text(getTr("稍后再说"), color = bbInk2) }
                }
            }
        },
    )
}
