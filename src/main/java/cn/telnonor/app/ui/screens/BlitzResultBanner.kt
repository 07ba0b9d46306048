/*
 * Renders the feedback card shown after a blitz answer, and maps participant ids to display
 * details. The banner reads only the fields of one BlitzResult: correct sets the background and
 * icon, timedOut and correct pick the header, and bonus and correct decide whether the two extra
 * lines appear. person turns "you" and "ghost" into fixed entries and looks up every other id in
 * BlitzRival.all, choosing English or default fields by BBLang.isEN.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.BlitzResult
import cn.telnonor.app.data.BlitzRival
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.theme.bbGreen

@Composable
fun BlitzResultBanner(result: BlitzResult) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (result.correct) bbGreen else Color(0xFF9A4A3C))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (result.correct) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                contentDescription = null,
                tint = Color.White
            )
            // timedOut is checked first, so a timed-out result shows the timeout label even if
            // correct is true, while the icon and background still follow correct. The test tag
            // lets UI tests find this header.
            Text(
                getBlitzTr(if (result.timedOut) "时间到" else if (result.correct) "答对了" else "答错了"),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
                    .testTag("blitz.reveal"),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // Points always get a plus prefix, so 10 renders as "+10".
            Text("+${result.points}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The streak line appears only when bonus is above zero; a streak of 3 with bonus 5 gives
        // "3 in a row +5" in the English form.
        if (result.bonus > 0) {
            Text(choose("🔥 连对 ${result.streak} +${result.bonus}", "🔥 ${result.streak} in a row +${result.bonus}"), color = Color.White, fontSize = 13.sp)
        }
        // Any result that is not correct gets this dimmed extra note, including one that timed
        // out.
        if (!result.correct) {
            Text(getBlitzTr("已加入错题本"), color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
    }
}

// Resolves a participant id to its display name, emoji and style.
internal fun person(id: String): BlitzPerson {
    return if (id == "you") {
        // The local player has no style text, only an empty string.
        BlitzPerson(getBlitzTr("你"), "🙂", "")
    } else if (id == "ghost") {
        BlitzPerson(getBlitzTr("上次的你"), "👻", getBlitzTr("幽灵"))
    } else {
        // single throws if no rival, or more than one rival, has this id, so every other id must
        // match exactly one entry.
        BlitzRival.all.single { it.id == id }.let {
            BlitzPerson(
                name = if (BBLang.isEN) it.nameEN else it.name,
                emoji = it.emoji,
                style = if (BBLang.isEN) it.styleEN else it.style
            )
        }
    }
}
