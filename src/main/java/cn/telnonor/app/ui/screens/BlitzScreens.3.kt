package cn.telnonor.app.ui.screens

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.BlitzMode
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import kotlin.math.ceil

// Main Blitz game screen: sets up the view model, back handling and haptic feedback,
// and lays out the question, answer and phase views.
@Composable
fun BlitzGameScreen(store: AppStore, nav: NavController, modeName: String, packId: String) {
    // Any unrecognised mode name falls back to DAILY.
    val mode = when (modeName) {
        "pack" -> BlitzMode.PACK
        "review" -> BlitzMode.REVIEW
        else -> BlitzMode.DAILY
    }
    // viewModel() builds the model only once per owner, so later changes to mode or packId do not
    // create a new model.
    val model: BlitzViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BlitzViewModel(mode, packId, store.blitz) as T
    })
    val round = model.round
    var confirmExit by remember { mutableStateOf(false) }
    // Shared by the system back gesture and the close icon. A finished round leaves at once;
    // otherwise the user is asked to confirm, since the round's score would be lost.
    val guardedBack: () -> Unit = {
        if (round.finished) nav.popBackStack() else confirmExit = true
    }
    BackHandler(onBack = guardedBack)

    // Haptic tick while answering, only when the screen is resumed.
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Reruns whenever hapticTick changes. The first value (0) never ticks, and ticks outside
    // ANSWER or while the screen is not resumed are dropped so the device does not vibrate in the
    // background.
    LaunchedEffect(model.hapticTick) {
        if (model.hapticTick > 0 && model.phase == BlitzPhase.ANSWER &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }

    // Expose test tags as resource ids for UI automation.
    Column(
        Modifier
            .fillMaxSize()
            .background(bbBg)
            .semantics {
                testTagsAsResourceId = true
            },
        verticalArrangement = Arrangement.Top
    ) {
        // The progress header with counter, streak and total is hidden once the round reaches the
        // podium or summary.
        if (model.phase != BlitzPhase.PODIUM && model.phase != BlitzPhase.SUMMARY) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = guardedBack) { Icon(Icons.Default.Close, null) }
                Text(
                    "${round.index + 1} / ${round.questions.size}",
                    Modifier.weight(1f),
                    color = bbInk2,
                    fontWeight = FontWeight.Bold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
                Text("🔥 ${round.streak}   ${round.total}", Modifier.padding(end = 8.dp), color = bbInk, fontWeight = FontWeight.Bold)
            }
        }

        when (model.phase) {
            BlitzPhase.LOBBY -> BlitzLobby(model, Modifier.weight(1f))
            BlitzPhase.READING, BlitzPhase.ANSWER, BlitzPhase.REVEAL -> {
                // Keying on the question index discards remembered state such as the scroll
                // position, so each new question starts scrolled to the top.
                key(round.index) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    val q = round.current
                    // single throws if no pack, or more than one pack, has the question's pack id.
                    val pack = store.blitz.bank.packs.single { it.id == q.pack }
                    Column(
                        Modifier.fillMaxWidth().bbCard(18.dp).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(15.dp)
                    ) {
                        Text(
                            pack.name(BBLang.isEN()),
                            Modifier.clip(CircleShape).background(packTint(pack.tint)).padding(horizontal = 10.dp, vertical = 5.dp),
                            color = packTint(pack.fg),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            q.text(BBLang.isEN()),
                            Modifier.testTag("blitz.question"),
                            color = bbInk,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    if (model.phase == BlitzPhase.READING) {
                        Text(
                            getBlitzTr("先看题…"),
                            Modifier.fillMaxWidth().padding(24.dp),
                            color = bbInk2,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                    } else {
                        if (model.phase == BlitzPhase.ANSWER) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Fraction of the time limit still left, so 7.5 s remaining of a
                                // 10 s limit draws 0.75.
                                LinearProgressIndicator(
                                    progress = { (model.remaining / q.limit).toFloat() },
                                    Modifier.weight(1f).height(8.dp).clip(CircleShape),
                                    color = if (model.remaining <= 5) Color(0xFF9C5B2A) else bbGreen,
                                    trackColor = bbLine
                                )
                                // Rounded up so the label reads "1s" for the last partial second,
                                // e.g. 0.2 s shows "1s", and "0s" only once time is fully out.
                                Text(
                                    "${ceil(model.remaining).toInt()}s",
                                    Modifier.width(46.dp),
                                    color = bbInk2,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = androidx.compose.ui.text.style.TextAlign.End
                                )
                            }
                        } else {
                            // Relies on REVEAL coming after an answer has been recorded; last()
                            // throws on an empty answer list.
                            BlitzResultBanner(round.answers.last())
                        }
                        // Only "slider" questions get the slider; every other type is shown as
                        // options.
                        if (q.type == "slider") BlitzSlider(model) else BlitzOptions(model)
                        if (model.phase == BlitzPhase.REVEAL) {
                            Column(
                                Modifier.fillMaxWidth().bbCard().background(Color(0xFFFFF7E7)).padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Text(getBlitzTr("为 什 么"), color = bbInk2, fontSize = 12.sp)
                                Text(q.explanation(BBLang.isEN()), Modifier.testTag("blitz.why"), color = bbInk, fontSize = 16.sp)
                            }
                            BlitzStandings(round)
                        }
                    }
                }
                }
                // The footer sits outside the scrolling column so it stays pinned at the bottom.
                // On the last question its label switches to the results text.
                if (model.phase == BlitzPhase.REVEAL) {
                    BlitzFooter(
                        getBlitzTr(if (round.index == round.questions.lastIndex) "看结果" else "下一题"),
                        "blitz.next",
                        model::next
                    )
                } else if (model.phase == BlitzPhase.ANSWER && round.current.type == "slider") {
                    // A slider answer is only submitted through this button, using the slider's
                    // current value.
                    BlitzFooter(getBlitzTr("确定"), "blitz.lock") { model.answer(value = model.slider) }
                }
            }

            BlitzPhase.PODIUM -> {
                BlitzPodium(round, Modifier.weight(1f))
                BlitzFooter(getBlitzTr("看成绩单"), "blitz.results", model::summary)
            }

            BlitzPhase.SUMMARY -> {
                BlitzSummary(round, Modifier.weight(1f))
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // In review mode, replay is offered only while mistakes remain to practise.
                    if (round.mode != BlitzMode.REVIEW || round.progress.mistakes.isNotEmpty()) {
                        DuoButton(
                            onClick = model::replay,
                            modifier = Modifier.weight(1f).testTag("blitz.replay")
                        ) { Text(getBlitzTr("再来一组")) }
                    }
                    DuoButton(
                        onClick = { nav.popBackStack() },
                        modifier = Modifier.weight(1f).testTag("blitz.done")
                    ) { Text(getBlitzTr("完成")) }
                }
            }
        }
    }
    // Drawn after the column so the dialog appears over the whole screen. Confirming clears the
    // flag before leaving.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                TextButton(onClick = { confirmExit = false; nav.popBackStack() }) { Text(getBlitzTr("结束")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmExit = false }) { Text(getBlitzTr("继续")) }
            },
            title = { Text(getBlitzTr("本组成绩会丢失")) },
            text = { }
        )
    }
}
