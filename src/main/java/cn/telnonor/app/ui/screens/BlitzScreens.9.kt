package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.BlitzMode
import cn.telnonor.app.data.BlitzRound
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbGreen2
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine

// Summary of a finished round: total score, stats row, daily streak and review of wrong answers.
@Composable
private fun BlitzSummary(round: BlitzRound, modifier: Modifier = Modifier) {
    // Rank is the 1-based position of the "you" entry in standings(), so index 2 shows "#3". If no
    // entry has that id, indexOfFirst gives -1 and the rank shows as "#0".
    val rank = round.standings().indexOfFirst { it.id == "you" } + 1
    // Scroll comes before padding, so the 18.dp inset scrolls along with the content.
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
        // firstRun wins over newRecord, so a first run that is also a record shows only the
        // first-run label.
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
        // The day streak is shown only for DAILY rounds and is read for round.day.
        if (round.mode == BlitzMode.DAILY) {
            Text(
                "🔥 ${getBlitzTr("连续天数")}: ${round.progress.dayStreak(round.day)}",
                color = bbGreen,
                fontWeight = FontWeight.Bold,
            )
        }
        // The review lists only answered items marked wrong. An empty list shows the all-correct
        // message, whose wording differs in PACK mode.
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
                        answered.question.text(BBLang.isEN()),
                        color = bbInk,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${getBlitzTr("你的答案")}: ${answered.yourText(BBLang.isEN())}",
                        color = Color(0xFF9A4A3C),
                        fontSize = 14.sp,
                    )
                    Text(
                        "✓ ${getBlitzTr("正确答案")}: ${answered.question.correctText(BBLang.isEN())}",
                        color = bbGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    HorizontalDivider(color = bbLine)
                    Text(
                        "${getBlitzTr("为 什 么")}\n${answered.question.explanation(BBLang.isEN())}",
                        color = bbInk2,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/**
 * Result card for non-daily rounds: correct count, this round's score, and a note that the daily
 * challenge is not affected.
 */
@Composable
private fun NonDailyResultPanel(round: BlitzRound, modifier: Modifier = Modifier) {
    // Falls back to a score of 0 when standings() holds no "you" entry.
    val mine = round.standings().firstOrNull { it.id == "you" }?.score ?: 0
    Column(Modifier.fillMaxWidth().bbCard().padding(24.dp).testTag("blitz.result")) {
        // Text arguments here are positional (text, modifier, color, fontSize), so their order
        // must follow the Text parameter list.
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
        // Weight 1f makes the label take the leftover width, which pushes the value to the right
        // edge.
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
    // The clickable sits outside the padding, so taps on the 16.dp inset also trigger onClick.
    // Background and border come first so they outline the whole card.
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
        // The tag sits on a 52.dp circle filled with the accent colour at 15% alpha.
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
        // A non-null done label replaces the badge, so the "Same set / Separate board" badge shows
        // only when done is null and copy is true.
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

/**
 * Daily leaderboard listing every standing in order, with the "you" row highlighted.
 */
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
            // Background comes before padding, so the highlight also fills the extra 10.dp inset
            // given only to the player's own row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (you) bbGreen2 else Color.Transparent)
                    .padding(horizontal = if (you) 10.dp else 0.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Position numbers follow the order of standings(), and only the first row's
                // number is drawn in green.
                Text(
                    "${index + 1}",
                    Modifier.width(34.dp),
                    color = if (index == 0) bbGreen else bbInk2,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The player's own row uses white text over the bbGreen2 highlight.
                Text(
                    "${standing.avatar}  ${standing.name}",
                    Modifier.weight(1f),
                    color = if (you) Color.White else bbInk,
                    fontSize = 15.sp,
                )
                Text(
                    "${standing.score}",
                    color = if (you) Color.White else bbInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Dividers go only between rows, never after the last one. An empty list has lastIndex
            // -1, so no divider is drawn.
            if (index < standings.lastIndex) HorizontalDivider(color = bbLine)
        }
    }
}
