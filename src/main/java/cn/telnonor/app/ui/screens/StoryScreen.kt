/*
 * Holds the story tab and the detail pages it opens: story games, lessons, the codex and
 * challenges. StoryRoute lists content and navigates by route strings such as game/{id},
 * lesson/{id}, codex, challenges and blitz. The game and lesson routes read their id once from the
 * current back stack entry and look it up in Content. If the id is unknown, they return without
 * drawing anything. GameRoute only creates the game's state holders and hands them to
 * GameDetailScreenContent. The other routes read done flags, unlock counts and challenge instances
 * from the store and write back through its methods.
 */
package cn.telnonor.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.ChallengeDef
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Content
import cn.telnonor.app.data.Ending
import cn.telnonor.app.data.StoryTrapProgress
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.LEARN_CATS
import cn.telnonor.app.ui.components.LevelBadge
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.components.challengeIcon
import cn.telnonor.app.ui.components.markdownToAnnotated
import cn.telnonor.app.ui.components.storyIcon
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.duoEdge
import cn.telnonor.app.ui.theme.duoGreenEdge

/** 「故事」Tab：互动故事、按分类的课程、图鉴 / 挑战 / 快答入口。 */
@Composable
fun StoryRoute(store: AppStore, navController: NavHostController) {
    // The whole tab scrolls as one column, so every story, lesson and entry below is composed in
    // full at once rather than lazily.
    Column(
        Modifier.fillMaxSize().background(bbBg).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("故事".tr, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = bbInk,
            modifier = Modifier.padding(top = 12.dp))
        Text("故事里的钱都是模拟的，放心大胆做选择，做错了也只是长经验。".tr, color = bbInk2, fontSize = 12.sp)
        StoryReminderOffer(store)

        SectionHeader("互 动 故 事".tr)
        // Each story row opens game/{id}. Its cleared mark comes from store.isGameDone for that
        // same id.
        Content.stories.forEach { s ->
            Row(
                Modifier.fillMaxWidth().bbCard().clickable { navController.navigate("game/${s.id}") }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(storyHex(s.tint, Color(0xFFFFF4DF))),
                    contentAlignment = Alignment.Center,
                ) { Icon(storyIcon(s.icon), null, tint = storyHex(s.color, Color(0xFF8A5A2B))) }
                Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(s.title.tr, color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        s.level?.let { LevelBadge(it) }
                        s.time?.let { Text("⏱ " + it.tr, color = bbInk2, fontSize = 11.sp) }
                        if (store.isGameDone(s.id)) Text("✓ " + "已通关".tr, color = bbGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = bbInk2)
            }
        }

        SectionHeader("跟着课程学".tr)
        // Categories follow Content.lessonCatOrder. A key with no entry in LEARN_CATS skips both
        // its header and its lessons.
        Content.lessonCatOrder.forEach { key ->
            val cat = LEARN_CATS[key] ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                Box(Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(cat.tint), contentAlignment = Alignment.Center) {
                    Icon(cat.icon, null, tint = cat.fg, modifier = Modifier.size(16.dp))
                }
                Text(cat.zh.tr, color = cat.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
            }
            Content.lessonsInCat(key).forEach { l ->
                val done = store.isLessonDone(l.id)
                Row(
                    Modifier.fillMaxWidth().bbCard().clickable { navController.navigate("lesson/${l.id}") }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(l.title.tr, color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        l.desc?.let { Text(it.tr, color = bbInk2, fontSize = 12.sp) }
                    }
                    // A done lesson shows a check mark in place of its time. An unfinished lesson
                    // with no time shows nothing on the right.
                    if (done) Icon(Icons.Filled.CheckCircle, "已完成".tr, tint = bbGreen)
                    else l.time?.let { Text(it.tr, color = bbInk2, fontSize = 11.sp) }
                }
            }
        }

        SectionHeader("更 多".tr)
        // The subtitle is the codex tally, using the same numbers as the codex page header.
        EntryRow(Icons.Filled.ViewAgenda, "认知图鉴".tr, "${store.codexUnlocked} / ${Content.codex.size}") { navController.navigate("codex") }
        // The active count is shown only when it is above zero; otherwise the row shows an
        // invitation to browse.
        EntryRow(Icons.Filled.Flag, "我的挑战".tr,
            if (store.activeChallengeCount > 0) "${store.activeChallengeCount} ${"个进行中".tr}" else "去看看".tr) { navController.navigate("challenges") }
        EntryRow(Icons.Filled.Bolt, "练习沙盘".tr, "反复练「想要还是需要」的冷静一秒".tr) { navController.navigate("blitz") }
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * Shared row for the extra links: an icon, a title, a subtitle and a trailing arrow, with the
 * whole row tappable. Callers pass text that is already translated.
 */
@Composable
private fun EntryRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().bbCard().clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = bbGreen)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = bbInk2, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = bbInk2)
    }
}

/** game/{id}：故事的全部局内状态都放在这里，交给 [GameDetailScreenContent] 按阶段绘制。 */
@Composable
fun GameRoute(store: AppStore, navController: NavHostController) {
    // Read once: while this page animates out, the current entry is already another page.
    val id = remember { navController.currentBackStackEntry?.arguments?.getString("id") }
    // A missing id is looked up as an empty string. An unknown story returns before the scaffold,
    // so the page stays blank.
    val story = Content.story(id ?: "") ?: return
    val scroll = rememberScrollState()
    val motionScope = rememberCoroutineScope()
    // Each holder is remembered here and passed as the holder rather than its value, so
    // GameDetailScreenContent can read and write the run directly. A new run starts in the intro
    // phase at the story's start scene, with step 1, no pick, no stats and score 0.
    val phase = remember { mutableStateOf("intro") }
    val sceneId = remember { mutableStateOf(story.start) }
    val step = remember { mutableIntStateOf(1) }
    val picked = remember { mutableStateOf<Choice?>(null) }
    val stats = remember { mutableStateOf<Map<String, Double>?>(null) }
    val score = remember { mutableIntStateOf(0) }
    val ending = remember { mutableStateOf<Ending?>(null) }
    val traps = remember { mutableStateOf<StoryTrapProgress?>(null) }
    val showWrongAlert = remember { mutableStateOf(false) }
    val sceneMotion = remember { Animatable(0f) }
    val reduceMotion = rememberReducedStoryMotion()
    val swapping = remember { mutableStateOf(false) }
    // GameDetailScreenContent returns a composable that takes the scaffold's inner padding, so it
    // is called first with the state and then with inner. The scene is looked up from sceneId on
    // every recomposition, so changing sceneId alone switches the scene shown.
    BbDetailScaffold(story.title.tr, { navController.popBackStack() }) { inner ->
        GameDetailScreenContent(
            scroll, story, story.scenes.size, store, motionScope, story.scenes[sceneId.value],
            phase, sceneId, step, picked, stats, score, ending, traps, showWrongAlert,
            sceneMotion, reduceMotion, swapping, navController,
        )(inner)
    }
}

/**
 * Titled card used for each optional lesson section. The title is translated here, so callers pass
 * the raw key.
 */
@Composable
private fun LessonBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().bbCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title.tr, color = bbGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** lesson/{id}：讲解、重点、例子、小任务、配套视频，以及标记完成。 */
@Composable
fun LessonRoute(store: AppStore, navController: NavHostController) {
    val id = remember { navController.currentBackStackEntry?.arguments?.getString("id") }
    // An unknown lesson id returns before the scaffold and draws nothing.
    val lesson = Content.lessons.firstOrNull { it.id == id } ?: return
    val ctx = LocalContext.current
    // done is seeded from the store once and then toggled locally. Each click writes the new value
    // to the store in the same step, so the two stay in step while the page is open.
    val done = remember { mutableStateOf(store.isLessonDone(lesson.id)) }
    BbDetailScaffold(lesson.title.tr, { navController.popBackStack() }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LEARN_CATS[lesson.cat]?.let { Text(it.zh.tr, color = it.fg, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                lesson.level?.let { LevelBadge(it) }
                lesson.time?.let { Text("⏱ " + it.tr, color = bbInk2, fontSize = 12.sp) }
            }
            lesson.desc?.let { Text(it.tr, color = bbInk2, fontSize = 14.sp) }
            lesson.explanation?.let { Text(markdownToAnnotated(it.tr), color = bbInk, fontSize = 15.sp, lineHeight = 22.sp) }
            // An empty points list is treated as no points, so no empty card appears.
            lesson.points?.takeIf { it.isNotEmpty() }?.let { points ->
                LessonBlock("重点") { points.forEach { Text("• " + it.tr, color = bbInk, fontSize = 14.sp) } }
            }
            lesson.example?.let { LessonBlock("学生例子") { Text(it.tr, color = bbInk, fontSize = 14.sp) } }
            lesson.task?.let { LessonBlock("今天的小任务") { Text(it.tr, color = bbInk, fontSize = 14.sp) } }
            lesson.video?.let { v ->
                LessonBlock("配套视频") {
                    Text("▶ " + (v.videoTitle ?: "视频").tr, color = bbInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            // Any throwable from starting the view intent is caught and turned
                            // into a short toast instead of leaving the page.
                            try {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.videoUrl)))
                            } catch (_: Throwable) {
                                Toast.makeText(ctx, "暂时无法打开链接".tr, Toast.LENGTH_SHORT).show()
                            }
                        })
                    // Author and provider are joined with a dot separator only when at least one
                    // of them is present.
                    listOfNotNull(v.author, v.videoProvider).takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(" · "), color = bbInk2, fontSize = 12.sp)
                    }
                }
            }
            // Each tap flips done and stores it, so the same button can also un-mark a lesson. Its
            // fill and edge colours follow the flag.
            DuoButton(
                onClick = {
                    done.value = !done.value
                    store.setLessonDone(lesson.id, done.value)
                },
                modifier = Modifier.fillMaxWidth().testTag("lesson.done"),
                fill = if (done.value) bbLine else bbGreen,
                edge = if (done.value) duoEdge else duoGreenEdge,
            ) { LessonDoneLabel(done)() }
        }
    }
}

/** 认知图鉴：通关对应故事后显示识别信号和应对动作，未通关的显示解锁方式。 */
@Composable
fun CodexRoute(store: AppStore, navController: NavHostController) {
    BbDetailScaffold("认知图鉴".tr, { navController.popBackStack() }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // unlocked is read from the store. A value of 0 adds an empty-state card above the
            // entries, which are still listed in their locked form.
            val unlocked = store.codexUnlocked
            Text("${"已解锁".tr} $unlocked / ${Content.codex.size}", color = bbInk2, fontSize = 13.sp)
            if (unlocked == 0) {
                Column(Modifier.fillMaxWidth().bbCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("还没有解锁图鉴".tr, color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("去玩一个互动故事，通关后就能解锁对应的认知图鉴。".tr, color = bbInk2, fontSize = 13.sp)
                }
            }
            Content.codex.forEach { e ->
                val storyTitle = (e.storyTitle ?: e.story?.let { Content.story(it)?.title } ?: "").tr
                // An entry opens only when it names a story and that story has been cleared. An
                // entry with no story stays locked and shows no unlock link.
                val open = e.story != null && store.isGameDone(e.story)
                Column(Modifier.fillMaxWidth().bbCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(e.title.tr, color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        LevelBadge(e.category)
                    }
                    if (open) {
                        Text("识别信号".tr, color = Color(0xFFC0564A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        e.signs.forEach { Text("• " + it.tr, color = bbInk, fontSize = 14.sp) }
                        Text("应对动作".tr, color = bbGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        e.defense.forEach { Text("✓ " + it.tr, color = bbInk, fontSize = 14.sp) }
                        // Both this link and the unlock link navigate to game/{story}, which
                        // GameRoute resolves through Content.story.
                        Text("${"相关故事".tr}：$storyTitle", color = bbInk2, fontSize = 12.sp,
                            modifier = Modifier.clickable { navController.navigate("game/${e.story}") })
                    } else {
                        Text("未 解 锁".tr, color = bbInk2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        if (e.story != null) {
                            Text("${"通关".tr} 《$storyTitle》 ${"解锁".tr} →", color = bbGreen, fontSize = 13.sp,
                                modifier = Modifier.clickable { navController.navigate("game/${e.story}") })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Common card for challenges: icon, title, optional level badge and description, followed by the
 * caller's content.
 */
@Composable
private fun ChallengeCard(def: ChallengeDef, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().bbCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(challengeIcon(def.icon), null, tint = bbGreen)
            Text(def.title.tr, color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            def.level?.let { LevelBadge(it) }
        }
        def.desc?.let { Text(it.tr, color = bbInk2, fontSize = 13.sp) }
        content()
    }
}

/** 我的挑战：进行中的每日打卡、推荐挑战、已完成的挑战。 */
@Composable
fun ChallengesRoute(store: AppStore, navController: NavHostController) {
    BbDetailScaffold("我的挑战".tr, { navController.popBackStack() }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both lists are read from the store on each composition and reused by the savings
            // total and the sections below.
            val active = store.getActiveChallenges()
            val completed = store.getCompletedChallenges()
            // Each checked-in day of a challenge counts its def's saving once.
            if (Content.challengeDefs.any { it.saving != null }) {
                // A def with a saving of 15.0 and 4 checked days adds 60 to the total. An instance
                // whose def cannot be found adds 0.
                val saved = (active + completed).sumOf { (Content.challengeDef(it.defId)?.saving ?: 0.0) * it.checkDays.size }
                Column(Modifier.fillMaxWidth().bbCard().padding(14.dp)) {
                    Text("累计省下".tr, color = bbInk2, fontSize = 12.sp)
                    Text("¥" + String.format("%.0f", saved), color = bbGreen, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }
            SectionHeader("进行中".tr)
            if (active.isEmpty()) Text("还没有进行中的挑战，下面挑一个开始吧".tr, color = bbInk2, fontSize = 13.sp)
            // Instances whose def is no longer in Content are skipped.
            active.forEach { inst ->
                val def = Content.challengeDef(inst.defId) ?: return@forEach
                // checked comes from the store for this instance. It disables the button and
                // switches its colours and label.
                val checked = store.challengeCheckedToday(inst)
                ChallengeCard(def) {
                    def.tip?.let { Text("💡 " + it.tr, color = bbInk2, fontSize = 12.sp) }
                    // Progress is checked days over the def's days, with a zero-day def divided by
                    // 1. Three checked days of seven fills 3/7.
                    LinearProgressIndicator(
                        progress = { inst.checkDays.size.toFloat() / def.days.coerceAtLeast(1) },
                        modifier = Modifier.fillMaxWidth(), color = bbGreen, trackColor = bbLine,
                    )
                    Text("${inst.checkDays.size} / ${def.days} ${"天".tr}", color = bbInk2, fontSize = 12.sp)
                    DuoButton(
                        onClick = { store.checkInChallenge(inst.id) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !checked,
                        fill = if (checked) bbLine else bbGreen,
                        edge = if (checked) duoEdge else duoGreenEdge,
                    ) { Text((if (checked) "今天已打卡" else "今日打卡").tr, color = if (checked) bbInk2 else Color.White, fontWeight = FontWeight.Bold) }
                }
            }
            SectionHeader("推荐挑战".tr)
            // Which defs are offered here depends only on getRecommendedDefs. Starting one goes
            // through store.startChallenge.
            store.getRecommendedDefs().forEach { def ->
                ChallengeCard(def) {
                    Text("${def.days} ${"天".tr}", color = bbInk2, fontSize = 12.sp)
                    DuoButton(onClick = { store.startChallenge(def.id) }, modifier = Modifier.fillMaxWidth()) {
                        Text("开始".tr, color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
            SectionHeader("已完成".tr)
            if (completed.isEmpty()) Text("还没有完成的挑战，坚持打卡就能拿到第一个".tr, color = bbInk2, fontSize = 13.sp)
            // As in the active list, completed instances with no matching def are skipped.
            completed.forEach { inst ->
                val def = Content.challengeDef(inst.defId) ?: return@forEach
                ChallengeCard(def) { Text("🏅 " + "挑战完成".tr, color = bbGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
