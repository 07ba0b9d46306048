/*
 * Builds the Compose screens for the quick-answer quiz: a daily card, a hub that lists packs and a
 * review entry, and a game screen that renders one round. Navigation routes pass a mode and a pack
 * id, and BlitzGameScreen turns them into a BlitzViewModel. That model's phase (LOBBY, READING,
 * ANSWER, REVEAL, PODIUM, SUMMARY) selects which private composable draws the body. Most screens
 * read round data straight from model.round and send user input back through model methods such as
 * answer, next, summary and replay. The phase and round data on the model are the shared state;
 * the composables only draw them and report input.
 */
package cn.telnonor.app.ui.screens

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.BlitzMode
import cn.telnonor.app.data.BlitzProgress
import cn.telnonor.app.data.BlitzRival
import cn.telnonor.app.data.BlitzRound
import cn.telnonor.app.data.BlitzStanding
import cn.telnonor.app.data.blitzNumber
import cn.telnonor.app.data.blitzTr
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.components.bbPress
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbSurface
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen2
import kotlin.math.ceil

/**
 * Tile colours, indexed by a tile's display position in the shuffled option order, not by its
 * choice index. This list has four entries, so a question can show at most four option tiles.
 */
private val answerColors = listOf(
    Color(0xFF3E5F4D),
    Color(0xFF3A5A78),
    Color(0xFF9C5B2A),
    Color(0xFF7A4A6E),
)

/**
 * Tile icons for non true/false questions, indexed the same way as answerColors. Both lists must
 * stay the same length and in the same order.
 */
private val answerIcons = listOf(
    Icons.Filled.Star,
    Icons.Filled.Eco,
    Icons.Filled.Bolt,
    Icons.Filled.DarkMode,
)

/**
 * Parses a hex colour string and ORs in a full alpha byte, so "A1B2C3" becomes 0xFFA1B2C3. Any
 * alpha already in an eight-digit string is overridden to opaque. A string that is not valid hex
 * makes toLong throw NumberFormatException.
 */
internal fun packTint(hex: String): Color =
    Color(hex.toLong(16) or 0xFF000000L)

/**
 * Picks between an inline Chinese and English literal using the global BBLang.isEN flag. It is
 * used where a string is not looked up through getBlitzTr.
 */
internal fun choose(zh: String, en: String): String =
    if (BBLang.isEN) en else zh

/**
 * Shows the daily challenge entry point under a section header. Tapping the card opens the daily
 * round with "_" as the pack. While showAllLink is true, the header also offers a link to the hub;
 * the hub itself passes false so the card does not link back to itself.
 */
@Composable
fun DailyBlitzCard(store: AppStore, nav: NavController, showAllLink: Boolean = true) {
    // Read so the card recomposes when the blitz state changes.
    store.blitz.revision
    // Read after revision so that this progress snapshot belongs to the same recomposition that
    // tracks revision.
    val progress = store.blitz.progress
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(
            getBlitzTr("今 日 快 答"),
            if (showAllLink) getBlitzTr("全部题包") else null,
            { nav.navigate("blitz") },
        )
        // The test tag sits before the padding, so UI tests target the whole padded card surface.
        Row(
            modifier = Modifier.fillMaxWidth().bbCard(14.dp)
                .clickable { nav.navigate("blitz/daily/_") }
                .testTag("blitz.daily")
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(Icons.Filled.Bolt, null, tint = bbGreen, modifier = Modifier.size(34.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(getBlitzTr("今日快答"), color = bbInk, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(
                    text = getBlitzTr("5 道题 · 约 2 分钟"),
                    color = bbInk2,
                    fontSize = 12.sp,
                )
                // The streak line appears only for a streak of one or more days; a zero streak
                // hides it rather than showing "0".
                if (progress.dayStreak() > 0) {
                    Text(
                        text = choose("连续 ${progress.dayStreak()} 天", "${progress.dayStreak()}-day streak"),
                        color = bbGreen,
                        fontSize = 12.sp,
                    )
                }
            }
            // Once today's round is done, the trailing chevron is replaced by today's score, but
            // the card stays clickable.
            if (progress.doneToday()) {
                Text("${progress.todayScore()}", color = bbGreen, fontWeight = FontWeight.Bold)
            } else {
                Icon(Icons.Filled.ChevronRight, null, tint = bbGreen)
            }
        }
    }
}

// "blitz": the hub.
@Composable
fun BlitzRoute(store: AppStore, navController: NavHostController) {
    // The hub takes no route arguments, so it passes straight through to the screen.
    BlitzHubScreen(store, navController)
}

// "blitz/{mode}/{pack}": a daily, pack or review round; daily and review pass "_" as the pack.
@Composable
fun BlitzModeRoute(store: AppStore, navController: NavHostController) {
    val args = remember { navController.currentBackStackEntry?.arguments }
    // Missing arguments fall back to a daily round with the "_" pack. Because the arguments are
    // remembered once, later back-stack changes do not alter the round this route shows.
    BlitzGameScreen(store, navController, args?.getString("mode") ?: "daily", args?.getString("pack") ?: "_")
}

// The Blitz hub screen: a scaffolded page with a daily challenge card, a review
// entry for mistakes, and the list of question packs.

@Composable
fun BlitzHubScreen(store: AppStore, nav: NavController) {
    // The repository is read directly, and revision is read only so that Compose subscribes to it.
    val repo = store.blitz
    repo.revision // make reads reactive

    // A local shorthand for the blitzTr string lookup, used for every static label on this screen.
    fun tr(zh: String) = zh.blitzTr

    BbDetailScaffold(tr("快答挑战"), { nav.popBackStack() }) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                tr("限时作答，越快分越高；连对有奖励。每道题答完，都会告诉你为什么。"),
                color = bbInk2,
                fontSize = 14.sp,
            )

            // Passing false hides the "all packs" link, because this screen already is the pack
            // list.
            DailyBlitzCard(store, nav, false)

            // The review entry appears only while mistakes exist, and its trailing number is the
            // count of stored mistakes.
            if (repo.progress.mistakes.isNotEmpty()) {
                val n = repo.progress.mistakes.size
                Row(
                    Modifier.fillMaxWidth().bbCard()
                        .clickable { nav.navigate("blitz/review/_") }
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Refresh, null, tint = bbGreen)
                    Text(tr("错题重练"), Modifier.weight(1f).padding(start = 12.dp),
                        color = bbInk, fontWeight = FontWeight.SemiBold)
                    Text("$n", color = bbInk2)
                }
            }

            SectionHeader(tr("题 包"))
            // Each pack row routes to "blitz/pack/<id>" and carries a test tag built from the same
            // id, so ids must be route-safe strings.
            repo.bank.packs.forEach { pack ->
                Row(
                    Modifier.fillMaxWidth().bbCard()
                        .clickable { nav.navigate("blitz/pack/${pack.id}") }
                        .testTag("blitz.pack.${pack.id}")
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Box(
                        Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))
                            .background(packTint(pack.tint)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Known pack ids map to fixed icons. Any other id, including a newly added
                        // pack, falls back to the pie-chart icon.
                        val icon = when (pack.id) {
                            "save" -> Icons.Filled.Eco
                            "scam" -> Icons.Filled.Shield
                            "wantneed" -> Icons.Filled.Balance
                            "traps" -> Icons.Filled.ShoppingCart
                            "credit" -> Icons.Filled.CreditCard
                            else -> Icons.Filled.PieChart
                        }
                        Icon(icon, null, tint = packTint(pack.fg))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(pack.name(BBLang.isEN), color = bbInk, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold)
                        // The best score is read only after played() reports the pack was tried;
                        // otherwise a "not yet tried" label is shown.
                        val right = if (repo.progress.played(pack.id))
                            "${tr("最好成绩")} ${repo.progress.best(pack.id)}" else tr("还没挑战")
                        Text("${choose("8 道题", "8 questions")} · $right", color = bbInk2, fontSize = 12.sp)
                    }
                    Icon(Icons.Filled.ChevronRight, null, tint = bbInk2)
                }
            }
        }
    }
}

// Main Blitz game screen: sets up the view model, back handling and haptic feedback,
// and lays out the question, answer and phase views.
@Composable
fun BlitzGameScreen(store: AppStore, nav: NavController, modeName: String, packId: String) {
    // Any mode name other than "pack" or "review", including a missing one, runs a daily round.
    val mode = when (modeName) {
        "pack" -> BlitzMode.PACK
        "review" -> BlitzMode.REVIEW
        else -> BlitzMode.DAILY
    }
    // The factory runs only when no BlitzViewModel exists yet for this back-stack entry. Mode and
    // packId are therefore fixed at first creation, and the model, with its round and timer,
    // survives recomposition and configuration changes. The unchecked cast holds because this
    // factory is only ever asked for BlitzViewModel here.
    val model: BlitzViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BlitzViewModel(mode, packId, store.blitz) as T
    })
    val round = model.round
    // Controls the leave-round dialog at the end of this function. It is plain remembered state,
    // so it resets when the screen leaves composition.
    var confirmExit by remember { mutableStateOf(false) }
    // A finished round can be left at once. An unfinished one first asks for confirmation, because
    // leaving discards the round's result.
    val guardedBack: () -> Unit = {
        if (round.finished) nav.popBackStack() else confirmExit = true
    }
    // Routes the system back gesture through the same guard as the close button, so both paths
    // behave alike.
    BackHandler(onBack = guardedBack)

    // Haptic tick while answering, only when the screen is resumed.
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on hapticTick, so the effect runs again each time the model changes the tick.
    LaunchedEffect(model.hapticTick) {
        // A tick of zero is skipped, so no pulse fires on first composition. The pulse fires only
        // during the answer phase and only while the screen is resumed, so a backgrounded screen
        // stays silent.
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
        // The top bar with close button, progress and score is hidden on the podium and summary,
        // where leaving is done through the buttons instead.
        if (model.phase != BlitzPhase.PODIUM && model.phase != BlitzPhase.SUMMARY) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = guardedBack) { Icon(Icons.Default.Close, null) }
                // The index is zero-based, so the first question reads "1 / N".
                Text(
                    "${round.index + 1} / ${round.questions.size}",
                    Modifier.weight(1f),
                    color = bbInk2,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text("🔥 ${round.streak}   ${round.total}", Modifier.padding(end = 8.dp), color = bbInk, fontWeight = FontWeight.Bold)
            }
        }

        // Each phase fills the space left under the top bar. The question phases use weight(1f) so
        // that their footer button stays pinned below the scrolling content.
        when (model.phase) {
            BlitzPhase.LOBBY -> BlitzLobby(model, Modifier.weight(1f))
            BlitzPhase.READING, BlitzPhase.ANSWER, BlitzPhase.REVEAL -> {
                // Keying on the question index throws away remembered state such as scroll
                // position when the round moves on, so every question starts scrolled to the top.
                key(round.index) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    val q = round.current
                    // single() requires exactly one pack in the bank to match the question's pack
                    // id; zero or several matches throw.
                    val pack = store.blitz.bank.packs.single { it.id == q.pack }
                    Column(
                        Modifier.fillMaxWidth().bbCard(18.dp).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(15.dp)
                    ) {
                        Text(
                            pack.name(BBLang.isEN),
                            Modifier.clip(CircleShape).background(packTint(pack.tint)).padding(horizontal = 10.dp, vertical = 5.dp),
                            color = packTint(pack.fg),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            q.text(BBLang.isEN),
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
                            textAlign = TextAlign.Center
                        )
                    } else {
                        if (model.phase == BlitzPhase.ANSWER) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // The bar fills in proportion to time left: with remaining 7.5 and
                                // a limit of 15 it shows 0.5. It switches to the warning colour
                                // once 5 or fewer seconds remain.
                                LinearProgressIndicator(
                                    progress = { (model.remaining / q.limit).toFloat() },
                                    Modifier.weight(1f).height(8.dp).clip(CircleShape),
                                    color = if (model.remaining <= 5) Color(0xFF9C5B2A) else bbGreen,
                                    trackColor = bbLine
                                )
                                // The seconds are rounded up, so 4.2 seconds left displays as "5s"
                                // and the label reaches 0 only when no time is left.
                                Text(
                                    "${ceil(model.remaining).toInt()}s",
                                    Modifier.width(46.dp),
                                    color = bbInk2,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.End
                                )
                            }
                        } else {
                            // In REVEAL the newest entry in answers is the one just given, so the
                            // model must append the answer before it switches to this phase.
                            BlitzResultBanner(round.answers.last())
                        }
                        // Questions of type "slider" take a numeric answer; every other type draws
                        // choice tiles.
                        if (q.type == "slider") BlitzSlider(model) else BlitzOptions(model)
                        if (model.phase == BlitzPhase.REVEAL) {
                            Column(
                                Modifier.fillMaxWidth().bbCard().background(Color(0xFFFFF7E7)).padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Text(getBlitzTr("为 什 么"), color = bbInk2, fontSize = 12.sp)
                                Text(q.explanation(BBLang.isEN), Modifier.testTag("blitz.why"), color = bbInk, fontSize = 16.sp)
                            }
                            BlitzStandings(round)
                        }
                    }
                }
                }
                // The footer label changes on the last question, and model.next is expected to
                // move the round to the podium from there.
                if (model.phase == BlitzPhase.REVEAL) {
                    BlitzFooter(
                        getBlitzTr(if (round.index == round.questions.lastIndex) "看结果" else "下一题"),
                        "blitz.next",
                        model::next
                    )
                } else if (model.phase == BlitzPhase.ANSWER && round.current.type == "slider") {
                    // Slider answers are not sent while dragging. They are locked in through this
                    // button with the model's current slider value, while choice tiles answer on
                    // tap.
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
                    // Replay is offered for daily and pack rounds. A review round offers it only
                    // while mistakes remain, since otherwise there would be nothing to practise.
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
    // Drawn outside the main column so it overlays any phase. Confirming closes the dialog before
    // popping, and dismissing keeps the round running.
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

// Read and write helpers for a boolean flag held by the game screen.
private fun readGameScreenFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeGameScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A full-width button used at the bottom of the question, podium phases. The tag is applied after
 * the padding, so it covers only the button surface.
 */
@Composable
private fun BlitzFooter(text: String, tag: String, onClick: () -> Unit) {
    DuoButton(onClick, Modifier.fillMaxWidth().padding(16.dp).testTag(tag)) {
        Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BlitzLobby(model: BlitzViewModel, modifier: Modifier) {
    // Shown before the first question. The large number counts down the lobby time held in
    // model.remaining.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(getBlitzTr("本 局 对 手"), color = bbInk2, fontSize = 12.sp, letterSpacing = 3.sp)
        // The value is rounded up and never shown below 1, so the countdown reads 3, 2, 1 and
        // jumps to the next phase instead of showing 0.
        Text(ceil(model.remaining).toInt().coerceAtLeast(1).toString(), color = bbGreen, fontSize = 72.sp, fontWeight = FontWeight.Bold)
        BlitzRival.all.forEach { r ->
            Row(Modifier.fillMaxWidth().bbCard().padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(r.emoji, fontSize = 28.sp)
                Column(Modifier.padding(start = 14.dp)) {
                    Text(if (BBLang.isEN) r.nameEN else r.name, color = bbInk, fontWeight = FontWeight.Bold)
                    Text(if (BBLang.isEN) r.styleEN else r.style, color = bbInk2, fontSize = 12.sp)
                }
            }
        }
        // The ghost line appears only when the round carries a recorded previous run.
        if (model.round.ghost.isNotEmpty()) {
            Text("👻 ${getBlitzTr("上次的你")}", color = bbInk2)
        }
    }
}

// Answer tiles, laid out two per row; colour and icon follow the choice's position in the shuffled order.
@Composable
private fun BlitzOptions(model: BlitzViewModel) {
    // In REVEAL the latest answer decides which tiles are outlined and marked; before reveal,
    // result stays null and no tile is marked.
    val q = model.round.current; val reveal = model.phase == BlitzPhase.REVEAL
    val result = if (reveal) model.round.answers.last() else null
    val en = BBLang.isEN
    // labels is indexed by the original choice index c, while colour and icon use display position
    // i. That keeps each text tied to its choice whatever the shuffle.
    val labels = q.choices(en)
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // Options are laid out two per row, so an odd count leaves one in the last row. The index
        // row * 2 + col rebuilds the tile's position in the shuffled order.
        model.round.options[model.round.index].chunked(2).forEachIndexed { row, pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEachIndexed { col, c ->
                    val i = row * 2 + col
                    // isPicked is false on a timeout, so no tile is outlined. A correct pick sets both
                    // isCorrect and isPicked.
                    val isCorrect = reveal && q.answer == c; val isPicked = reveal && result != null &&
                        result.choice == c && !result.timedOut
                    // True/false tiles are taller. During reveal, tiles that are neither correct
                    // nor picked fade to 30% opacity so the relevant ones stand out.
                    var box = Modifier.weight(1f).heightIn(min = if (q.type == "tf") 155.dp else 128.dp)
                        .alpha(if (reveal && !isCorrect && !isPicked) 0.3f else 1f)
                        .clip(RoundedCornerShape(16.dp)).background(answerColors[i])
                    // The white outline marks the player's own pick, whether it was right or
                    // wrong.
                    if (isPicked) box = box.border(3.dp, Color.White, RoundedCornerShape(16.dp))
                    // The press handler is attached only before reveal, so tiles cannot be tapped
                    // again once the answer is shown.
                    if (!reveal) box = box.bbPress { model.answer(c) }
                    // The tag uses the original choice index, so a test can tap a given choice
                    // whatever the shuffled position.
                    Column(box.testTag("blitz.choice.$c").padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = if (q.type == "tf") Alignment.CenterHorizontally
                                              else Alignment.Start) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = if (q.type == "tf") Arrangement.Center
                                                    else Arrangement.SpaceBetween) {
                            // True/false questions show thumbs up for choice 0 and thumbs down
                            // otherwise. Other types take their icon from the display position.
                            Icon(if (q.type == "tf") (if (c == 0) Icons.Filled.ThumbUp else Icons.Filled.ThumbDown)
                                 else answerIcons[i], null, Modifier.size(if (q.type == "tf") 38.dp else 27.dp),
                                 tint = Color.White)
                            // isCorrect takes precedence, so a correct pick shows the check, not the cross.
                            if (isCorrect || isPicked) Icon(if (isCorrect) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                                getBlitzTr(if (isCorrect) "答对了" else "答错了"), Modifier.size(24.dp), tint = Color.White)
                        }
                        // True/false labels are larger and centred to fill the taller tiles.
                        Text(labels[c], color = Color.White,
                            fontSize = if (q.type == "tf") 27.sp else 16.sp, fontWeight = FontWeight.Bold,
                            textAlign = if (q.type == "tf") TextAlign.Center else TextAlign.Start)
                    }
                }
            }
        }
    }
}

@Composable
private fun BlitzSlider(model: BlitzViewModel) {
    // The min, max and step fields are force-unwrapped below, so every "slider" question must
    // define all three.
    val q = model.round.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bbCard()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The current value is always shown, both while dragging and after reveal, where it shows
        // the value that was locked in.
        Text(
            text = blitzNumber(model.slider) + " " + q.unitLabel(BBLang.isEN),
            color = bbGreen, fontSize = 29.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("blitz.slider.value")
        )
        if (model.phase == BlitzPhase.ANSWER) {
            // Each drag sends its value back to the model, which owns the slider value. steps
            // counts only the interior stops: min 0, max 100, step 10 gives 10 intervals and 9
            // stops. A range no wider than one step is clamped to 0, leaving a continuous slider.
            Slider(
                value = model.slider.toFloat(),
                onValueChange = { model.updateSlider(it.toDouble()) },
                modifier = Modifier.testTag("blitz.slider"),
                valueRange = q.min!!.toFloat()..q.max!!.toFloat(),
                // Discrete stops between the ends of the range
                steps = (((q.max!! - q.min!!) / q.step!!).toInt() - 1).coerceAtLeast(0),
                colors = SliderDefaults.colors(
                    thumbColor = bbGreen, activeTrackColor = bbGreen
                )
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(blitzNumber(q.min!!), color = bbInk2)
                Text(blitzNumber(q.max!!), color = bbInk2)
            }
        } else {
            // After the answer phase the control is replaced by the correct value, so it can be
            // read beside the locked-in value above.
            Text(
                "✓ " + getBlitzTr("正确答案") + ": " + q.correctText(BBLang.isEN),
                color = bbGreen, fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Lists the live ranking under the explanation during reveal. Each row shows its 1-based position,
 * the player's row is tinted, and the rise and gain badges appear only for positive values.
 */
@Composable
private fun BlitzStandings(round: BlitzRound) {
    Text(getBlitzTr("排 行"), color = bbInk2, fontSize = 12.sp, letterSpacing = 2.sp)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The list order comes from standings(), so the position shown is simply the list index
        // plus one.
        round.standings().forEachIndexed { i, s ->
            val p = person(s.id)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (s.id == "you") Color(0xFFE7ECE3) else Color.Transparent)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${i + 1}", color = bbInk2, fontWeight = FontWeight.Bold, modifier = Modifier.width(20.dp))
                Text(p.emoji, fontSize = 24.sp)
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (p.style.isNotEmpty()) Text(p.style, color = bbInk2, fontSize = 11.sp)
                }
                // Zero or negative changes draw no badge, so an unchanged position stays unmarked.
                if (s.rise > 0) Text("▲${s.rise}", color = bbGreen, fontSize = 11.sp)
                if (s.gain > 0) Text("+${s.gain}", color = bbGreen, fontSize = 12.sp)
                Text("${s.total}", color = bbInk, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            }
        }
    }
}

// Draws the podium of a blitz round: the top three standings side by side,
// followed by the player's place when it is past the podium.
@Composable
private fun BlitzPodium(
    round: BlitzRound,
    modifier: Modifier,
) {
    // Draws the three top finishers as steps of different heights, then the player's own place
    // when it lies past third. The standings list must hold at least three entries, since indices
    // 0 to 2 are read directly.
    val standings: List<BlitzStanding> = round.standings()
    // This gives a 1-based place: the player at index 0 is place 1.
    val place = standings.indexOfFirst { it.id == "you" } + 1
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            getBlitzTr("颁 奖 台"),
            color = bbInk2,
            fontSize = 12.sp,
            letterSpacing = 3.sp,
            modifier = Modifier.testTag("blitz.podium"),
        )
        // First place gets its own message; any other place is shown as a number.
        Text(
            if (place == 1) {
                getBlitzTr("你拿了第一！")
            } else {
                choose("你拿了第 $place 名", "You finished #$place")
            },
            color = bbInk,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Drawing order 1, 0, 2 puts second place on the left, first in the middle and third
            // on the right.
            for (rank in listOf(1, 0, 2)) {
                // rank is a zero-based index into standings, so rank 0 is the winner.
                val standing = standings[rank]
                val person = person(standing.id)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(58.dp)
                            .clip(CircleShape)
                            .background(bbSurface)
                            .border(
                                width = if (standing.id == "you") 2.dp else 1.dp,
                                color = if (standing.id == "you") bbGreen else bbLine,
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) { Text(person.emoji, fontSize = 29.sp) }
                    Text(
                        person.name,
                        color = bbInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(standing.total.toString(), color = bbInk2, fontWeight = FontWeight.SemiBold)

                    // Step heights in dp, tallest for the winner. With the row aligned to the
                    // bottom, the steps share a baseline and their tops stagger.
                    val podiumHeight = when (rank) {
                        0 -> 155
                        1 -> 120
                        else -> 92
                    }
                    val podiumColor = when (rank) {
                        0 -> Color(0xFFC9A51E)
                        1 -> Color(0xFFA5A7A9)
                        else -> Color(0xFFB07B48)
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(podiumHeight.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(podiumColor),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        Text(
                            "${rank + 1}",
                            color = Color.White,
                            fontSize = 46.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
            }
        }

        // Places 1 to 3 already appear on the steps, so a separate line is added only for lower
        // places.
        if (place > 3) {
            Text(
                "$place · 🙂 ${getBlitzTr("你")} · ${round.total}",
                color = bbGreen,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .bbCard()
                    .padding(16.dp),
            )
        }

    }
}

// Summary of a finished round: total score, stats row, daily streak and review of wrong answers.
@Composable
private fun BlitzSummary(round: BlitzRound, modifier: Modifier = Modifier) {
    // A 1-based place found the same way as on the podium, shown in the stats row as "#rank".
    val rank = round.standings().indexOfFirst { it.id == "you" } + 1
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(getBlitzTr("总分"), color = bbInk2, fontSize = 13.sp, modifier = Modifier.testTag("blitz.summary"))
        Text("${round.total}", color = bbGreen, fontSize = 54.sp, fontWeight = FontWeight.Bold)
        // When both flags hold, the first-run message wins and the record message is not shown.
        if (round.firstRun || round.newRecord) {
            Text(
                getBlitzTr(if (round.firstRun) "首次挑战完成" else "新纪录"),
                color = bbGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(
            Modifier.fillMaxWidth().bbCard().padding(vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                getBlitzTr("答对") to "${round.correctCount}/${round.questions.size}",
                getBlitzTr("最高连对") to "${round.bestStreak}",
                getBlitzTr("排名") to "#$rank",
            ).forEach { (label, value) ->
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Text(value, color = bbInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text(
                        label,
                        color = bbInk2,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // The streak is shown only for daily rounds and is computed for the round's own day.
        if (round.mode == BlitzMode.DAILY) {
            Text(
                "🔥 ${getBlitzTr("连续天数")}: ${round.progress.dayStreak(round.day)}",
                color = bbGreen,
                fontWeight = FontWeight.Bold,
            )
        }
        // Every answer not marked correct is listed here, each with the chosen text, the correct
        // text and the explanation.
        val wrong = round.answers.filter { !it.correct }
        if (wrong.isEmpty()) {
            Text(
                if (round.mode == BlitzMode.PACK) {
                    getBlitzTr("全部答对，这一包你已经会了。")
                } else {
                    choose("全部答对！", "All correct!")
                },
                color = bbInk2,
                fontSize = 15.sp,
            )
        } else {
            SectionHeader(getBlitzTr("错 题 回 顾"))
            wrong.forEach { answered ->
                Column(
                    Modifier.fillMaxWidth().bbCard().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        answered.question.text(BBLang.isEN),
                        color = bbInk,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${getBlitzTr("你的答案")}: ${answered.yourText(BBLang.isEN)}",
                        color = Color(0xFF9A4A3C),
                        fontSize = 14.sp,
                    )
                    Text(
                        "✓ ${getBlitzTr("正确答案")}: ${answered.question.correctText(BBLang.isEN)}",
                        color = bbGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    HorizontalDivider(color = bbLine)
                    Text(
                        "${getBlitzTr("为 什 么")}\n${answered.question.explanation(BBLang.isEN)}",
                        color = bbInk2,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun NonDailyResultPanel(round: BlitzRound, modifier: Modifier = Modifier) {
    val mine = round.standings().firstOrNull { it.id == "you" }?.total ?: 0
    Column(Modifier.fillMaxWidth().bbCard().padding(24.dp).testTag("blitz.result")) {
        Text("${round.correctCount}/${round.questions.size}", Modifier, bbGreen, 42.sp, fontWeight = FontWeight.Bold)
        Text("${getBlitzTr("本场得分")} $mine", Modifier.padding(top = 10.dp), bbInk, 17.sp, fontWeight = FontWeight.Bold)
        Text(
            choose("不影响每日挑战和每日排行榜。", "Does not affect the Daily challenge."),
            Modifier.padding(top = 6.dp),
            bbInk2,
            13.sp,
        )
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), bbInk2, 14.sp)
        Text(value, color = bbInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BlitzModeCard(
    title: String,
    subtitle: String,
    accent: Color,
    tag: String,
    done: String? = null,
    copy: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(20.dp))
            .border(1.dp, bbLine, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Box(
            Modifier.size(52.dp).background(accent.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(tag, color = accent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = bbInk2, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (done != null) {
            Text(done, color = bbInk2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        } else if (copy) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(choose("保持同一组题", "Same set"), color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text(
                    choose("独立排行", "Separate board"),
                    color = accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun Board(round: BlitzRound) {
    val standings = round.standings()
    Column(Modifier.fillMaxWidth().bbCard().padding(18.dp)) {
        Text(
            choose("每日排行榜", "Daily leaderboard"),
            color = bbInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        standings.forEachIndexed { index, standing ->
            val you = standing.id == "you"
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (you) bbGreen2 else Color.Transparent)
                    .padding(horizontal = if (you) 10.dp else 0.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${index + 1}",
                    Modifier.width(34.dp),
                    color = if (index == 0) bbGreen else bbInk2,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${standing.avatar}  ${standing.name}",
                    Modifier.weight(1f),
                    color = if (you) Color.White else bbInk,
                    fontSize = 15.sp,
                )
                Text(
                    "${standing.total}",
                    color = if (you) Color.White else bbInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (index < standings.lastIndex) HorizontalDivider(color = bbLine)
        }
    }
}
