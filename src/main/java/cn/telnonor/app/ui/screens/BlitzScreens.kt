package cn.telnonor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.BlitzProgress
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2

private val answerColors = listOf(
    Color(0xFF3E5F4D),
    Color(0xFF3A5A78),
    Color(0xFF9C5B2A),
    Color(0xFF7A4A6E),
)

private val answerIcons = listOf(
    Icons.Filled.Star,
    Icons.Filled.Eco,
    Icons.Filled.Bolt,
    Icons.Filled.DarkMode,
)

/**
 * Parses the string as base 16 and forces the top byte to FF, so a six-digit colour is always
 * opaque: "3E5F4D" becomes 0xFF3E5F4D. An eight-digit value also has its alpha overwritten to FF.
 * A non-hex or empty string throws NumberFormatException.
 */
private fun packTint(hex: String): Color =
    Color(hex.toLong(16) or 0xFF000000L)

/**
 * BBLang.isEN is read on every call, so each label follows the current language; anything other
 * than English gets the Chinese text.
 */
private fun choose(zh: String, en: String): String =
    if (BBLang.isEN) en else zh

@Composable
fun DailyBlitzCard(store: AppStore, nav: NavController, showAllLink: Boolean = true) {
    // Read so the card recomposes when the blitz state changes.
    store.blitz.revision
    val progress = store.blitz.progress
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(
            getBlitzTr("今 日 快 答"),
            if (showAllLink) getBlitzTr("全部题包") else null,
            { nav.navigate("blitz") },
        )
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
                // A zero streak hides the line entirely, so "0-day streak" is never shown.
                if (progress.dayStreak() > 0) {
                    Text(
                        text = choose("连续 ${progress.dayStreak()} 天", "${progress.dayStreak()}-day streak"),
                        color = bbGreen,
                        fontSize = 12.sp,
                    )
                }
            }
            // Once today's round is done, the score replaces the chevron. The row stays clickable
            // and still navigates to the daily route.
            if (progress.doneToday()) {
                Text("${progress.todayScore()}", color = bbGreen, fontWeight = FontWeight.Bold)
            } else {
                Icon(Icons.Filled.ChevronRight, null, tint = bbGreen)
            }
        }
    }
}
