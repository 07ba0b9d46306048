package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.BlitzRound
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2

@Composable
private fun BlitzStandings(round: BlitzRound) {
    Text(getBlitzTr("排 行"), color = bbInk2, fontSize = 12.sp, letterSpacing = 2.sp)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        round.standings().forEachIndexed { i, s ->
            val p = person(s.id)
            // Only the row whose id is "you" gets a tint; clip comes before background so the tint
            // follows the rounded corners.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (s.id == "you") Color(0xFFE7ECE3) else Color.Transparent)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Ranks come from list position, so the order standings() returns is the displayed
                // order; the first entry shows as 1.
                Text("${i + 1}", color = bbInk2, fontWeight = FontWeight.Bold, modifier = Modifier.width(20.dp))
                Text(p.emoji, fontSize = 24.sp)
                // weight(1f) takes the spare width, pushing the badges and total to the right
                // edge.
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (p.style.isNotEmpty()) Text(p.style, color = bbInk2, fontSize = 11.sp)
                }
                // Zero or negative rise and gain show no badge at all, never a down arrow or "+0".
                if (s.rise > 0) Text("▲${s.rise}", color = bbGreen, fontSize = 11.sp)
                if (s.gain > 0) Text("+${s.gain}", color = bbGreen, fontSize = 12.sp)
                Text("${s.total}", color = bbInk, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            }
        }
    }
}
