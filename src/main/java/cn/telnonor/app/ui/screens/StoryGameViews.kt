/*
 * Renders the three stages of a story game, plus helpers that turn story stats into display text.
 * IntroView shows the story card and a start button. PlayView shows one scene's progress, stat
 * bar, picture, lines and choices, and after a pick adds the verdict panel and the next button.
 * DoneView shows the ending with its trap count and codex tally. Apart from PlayView's alert flag,
 * every value comes in as a parameter and every action goes out through a callback, so the caller
 * decides which view is shown and what a choice changes.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Content
import cn.telnonor.app.data.Ending
import cn.telnonor.app.data.Story
import cn.telnonor.app.data.StoryScene
import cn.telnonor.app.data.StoryTrapProgress
import cn.telnonor.app.data.StoryVerdict
import cn.telnonor.app.data.tr
import cn.telnonor.app.data.verdict
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.LevelBadge
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.components.markdownToAnnotated
import cn.telnonor.app.ui.components.rememberSceneImage
import cn.telnonor.app.ui.components.storyIcon
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbSurface
import cn.telnonor.app.ui.theme.duoEdge
import kotlin.math.abs

/** 故事的主色 / 浅底色（"#RRGGBB"），缺省时用米黄底、棕色字。 */
internal fun storyHex(hex: String?, fallback: Color): Color =
    hex?.let { packTint(it.removePrefix("#")) } ?: fallback

/** 属性名：钱按故事的 moneyLabel（已存 / 在手 / 饭卡），其余按固定中文名；未翻译，交给 tr。 */
private fun statName(story: Story, key: String): String = when (key) {
    "money" -> story.moneyLabel ?: "余额"
    "mood" -> "心情"
    "health" -> "健康"
    "credit" -> "信用"
    "risk" -> "风险"
    else -> key
}

/**
 * Whole values drop their decimals: 30.0 prints as 30. Any other value goes through %.1f, so 2.5
 * keeps its single decimal.
 */
private fun plainNumber(v: Double): String =
    if (v == Math.floor(v)) v.toLong().toString() else String.format("%.1f", v)

/** 属性值：钱显示金额（有目标时带 / 目标），风险为 低/中/高，其余为 好/一般/低落（0–100）。 */
private fun statValue(story: Story, key: String, v: Double): String = when (key) {
    "money" -> "¥" + plainNumber(v) + (story.goal?.let { " / ¥" + plainNumber(it) } ?: "")
    "risk" -> (if (v >= 70) "高" else if (v >= 40) "中" else "低").tr
    else -> (if (v >= 70) "好" else if (v >= 40) "一般" else "低落").tr
}

/** 一个属性变化的标签，如「在手 -¥30」「心情 +10」。 */
internal fun effLabel(story: Story, key: String, value: Double): String =
    statName(story, key).tr + " " + (if (value < 0) "-" else "+") +
        (if (key == "money") "¥" else "") + plainNumber(abs(value))

/**
 * complete changes only the button label and adds the cleared line. onStart is the same callback
 * whether this is a first play or a replay.
 */
@Composable
internal fun IntroView(
    story: Story,
    sceneCount: Int,
    complete: Boolean,
    onStart: () -> Unit,
) {
    // fg is computed once and reused for both the cover icon and the category text, with the
    // fallback used when the story has no colour.
    val fg = storyHex(story.color, Color(0xFF8A5A2B))
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp))
                .background(storyHex(story.tint, Color(0xFFFFF4DF))),
            contentAlignment = Alignment.Center,
        ) { Icon(storyIcon(story.icon), null, tint = fg, modifier = Modifier.size(56.dp)) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            story.level?.let { LevelBadge(it) }
            story.cat?.let { Text(it.tr, color = fg, fontSize = 12.sp) }
            story.time?.let { Text("⏱ " + it.tr, color = bbInk2, fontSize = 12.sp) }
            // The scene count is supplied by the caller; GameRoute passes the size of
            // story.scenes.
            Text("🎬 $sceneCount", color = bbInk2, fontSize = 12.sp)
        }
        Text(story.title.tr, color = bbInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        story.desc?.let { Text(it.tr, color = bbInk2, fontSize = 14.sp) }
        story.intro?.let {
            Text(markdownToAnnotated(it.tr), color = bbInk, fontSize = 15.sp, lineHeight = 22.sp,
                modifier = Modifier.fillMaxWidth().bbCard().padding(14.dp))
        }
        if (complete) Text("✓ " + "已通关".tr, color = bbGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // UI tests find the start button through this testTag, so keep the tag if the button is
        // restyled.
        DuoButton(onClick = onStart, modifier = Modifier.fillMaxWidth().testTag("story.start")) {
            Text((if (complete) "再玩一次" else "开始游戏").tr, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws one scene before and after a choice. While picked is null the choices are live. Once a
 * choice is picked, they lock, the unpicked ones fade to 0.45 alpha, and the verdict panel and
 * next button appear underneath.
 */
@Composable
internal fun PlayView(
    story: Story,
    scene: StoryScene,
    sceneId: String,
    step: Int,
    sceneCount: Int,
    stats: Map<String, Double>?,
    picked: Choice?,
    showWrongAlert: Boolean,
    reduceMotion: Boolean,
    onChoose: (Choice) -> Unit,
    onProceed: () -> Unit,
) {
    // Lives inside the scene key, so a closed alert stays closed only for this scene.
    var alertClosed by remember { mutableStateOf(false) }
    // The picture is looked up by story id and scene id. When it is null, the story icon is drawn
    // on the tint background instead.
    val img = rememberSceneImage(story.id, sceneId)
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Progress is step divided by the scene count, with a count of 0 treated as 1 and the
        // result capped at full. Step 3 of 8 fills 0.375, and GameRoute starts step at 1.
        LinearProgressIndicator(
            progress = { (step.toFloat() / sceneCount.coerceAtLeast(1)).coerceAtMost(1f) },
            modifier = Modifier.fillMaxWidth(),
            color = bbGreen,
            trackColor = bbLine,
        )
        // 属性条：statBar 的顺序即显示顺序；本局还没有的值取故事的初始值。
        if (story.statBar.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().bbCard().padding(vertical = 10.dp)) {
                story.statBar.forEach { key ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The value falls back from this run's stats to the story's starting
                        // stats, and then to 0.0. statValue formats it: money 30 with a goal of
                        // 100 shows as ¥30 / ¥100, risk 75 as 高, and mood 50 as 一般.
                        Text(statValue(story, key, stats?.get(key) ?: story.stats[key] ?: 0.0),
                            color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(statName(story, key).tr, color = bbInk2, fontSize = 11.sp)
                    }
                }
            }
        }
        Box(
            Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(12.dp))
                .background(storyHex(story.tint, Color(0xFFFFF4DF))),
            contentAlignment = Alignment.Center,
        ) {
            if (img != null) {
                Image(img, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(storyIcon(story.icon), null, tint = storyHex(story.color, Color(0xFF8A5A2B)), modifier = Modifier.size(56.dp))
            }
            // The setting label is placed last in the Box, so it draws over the picture in the
            // top-left corner.
            scene.setting?.let {
                Text("📍 " + it.tr, color = Color(0xFF8A5A2B), fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.TopStart).padding(12.dp))
            }
        }
        scene.sceneTitle?.let {
            // listOfNotNull drops a missing emoji, so the title then has no leading space.
            Text(listOfNotNull(scene.emoji, it.tr).joinToString(" "), color = bbInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        // The card appears only when the scene has a line; the speaker name inside it is optional.
        scene.npcLine?.let { line ->
            Column(Modifier.fillMaxWidth().bbCard().padding(12.dp)) {
                scene.npcName?.let { Text(it.tr, color = bbInk2, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Text("“" + line.tr + "”", color = bbInk, fontSize = 15.sp)
            }
        }
        Text(markdownToAnnotated(scene.narrator.tr), color = bbInk, fontSize = 15.sp, lineHeight = 22.sp)
        // The index i only feeds the story.choice.i test tag. The chosen Choice object itself is
        // what goes back through onChoose.
        scene.choices.forEachIndexed { i, choice ->
            val chosen = picked == choice
            Column(
                Modifier.fillMaxWidth()
                    .alpha(if (picked == null || chosen) 1f else 0.45f)
                    .bbCard()
                    .then(if (chosen) Modifier.border(2.dp, bbGreen, RoundedCornerShape(12.dp)) else Modifier)
                    .clickable(enabled = picked == null) { onChoose(choice) }
                    .padding(14.dp)
                    .testTag("story.choice.$i"),
            ) {
                Text(choice.label.tr, color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                choice.hint?.let { Text(it.tr, color = bbInk2, fontSize = 12.sp) }
            }
        }
        if (picked != null) {
            // A choice the scene does not grade gives a null verdict. It then gets a grey panel
            // with no headline, but its consequence, tip and effect chips still show.
            val verdict = scene.verdict(picked)
            val (label, fill) = when (verdict) {
                StoryVerdict.BEST -> "好选择" to bbGreen
                StoryVerdict.OKAY -> "还能更好" to Color(0xFFB7791F)
                StoryVerdict.WRONG -> "这步有坑" to Color(0xFFD32F2F)
                null -> null to Color(0xFF6F6A60)
            }
            // reduceMotion is passed on so the panel's entrance can follow the reduced-motion
            // setting.
            StoryRise(visible = true, reduced = reduceMotion) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(fill).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    label?.let { Text(it.tr, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black) }
                    picked.consequence?.let { Text(it.tr, color = Color.White, fontSize = 14.sp) }
                    picked.tip?.let { Text("💡 " + it.tr, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp) }
                    EffectChipsRow(picked, story)
                }
            }
            DuoButton(onClick = onProceed, modifier = Modifier.fillMaxWidth().testTag("story.next")) {
                // The label switches to the results wording when the scene is final or the choice
                // carries an ending. onProceed is the same call either way, and the caller decides
                // where it leads.
                Text((if (scene.isFinal == true || picked.end != null) "看看结果" else "继续").tr,
                    color = Color.White, fontWeight = FontWeight.Bold)
            }
            // The alert shows only while the caller asks for it and it has not been closed in this
            // scene. Closing it sets the local flag and leaves showWrongAlert as it is.
            if (showWrongAlert && !alertClosed) {
                StoryWrongAlert(story, scene, sceneId, picked, onDismiss = { alertClosed = true })
            }
        }
    }
}

/**
 * progress may be null, in which case the trap line is skipped and the rest of the ending still
 * shows.
 */
@Composable
internal fun DoneView(
    store: AppStore,
    ending: Ending,
    progress: StoryTrapProgress?,
    onRestart: () -> Unit,
    onDone: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(ending.emoji ?: "🎉", fontSize = 56.sp)
        Text(ending.title.tr, color = bbInk, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        ending.desc?.let { Text(it.tr, color = bbInk2, fontSize = 14.sp, textAlign = TextAlign.Center) }
        // Only judged choices count, so a story of pure transition scenes shows no trap line.
        if (progress != null && progress.judged > 0) {
            // With no mistakes it shows a single count: judged 5 reads as 5 个坑全部避开. Otherwise it
            // shows dodged over judged, for example 避开了 3 / 5 个坑. Both format strings go through
            // tr before formatting.
            Text(
                if (progress.mistakes == 0) String.format("%d 个坑全部避开".tr, progress.judged)
                else String.format("避开了 %d / %d 个坑".tr, progress.dodged, progress.judged),
                color = bbGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The three review cards always keep this order, and each one is drawn only when the
        // ending has text for it.
        listOf("做得好" to ending.good, "可以更好" to ending.better, "养成习惯" to ending.habit).forEach { (title, body) ->
            if (body != null) {
                Column(Modifier.fillMaxWidth().bbCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(title.tr, color = bbGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(body.tr, color = bbInk, fontSize = 15.sp)
                }
            }
        }
        // The unlocked count is read from the store when drawn and compared with the full codex
        // size.
        Text("${"已解锁图鉴".tr} ${store.codexUnlocked} / ${Content.codex.size}", color = bbInk2, fontSize = 12.sp)
        // Restart is styled as the secondary button. What restarting or finishing actually does is
        // left to onRestart and onDone.
        DuoButton(onClick = onRestart, modifier = Modifier.fillMaxWidth(), fill = bbSurface, edge = duoEdge) {
            Text("再玩一次".tr, color = bbInk, fontWeight = FontWeight.Bold)
        }
        DuoButton(onClick = onDone, modifier = Modifier.fillMaxWidth().testTag("story.done")) {
            Text("完成".tr, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
