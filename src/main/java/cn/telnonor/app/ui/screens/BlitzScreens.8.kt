package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.BlitzRound
import cn.telnonor.app.data.BlitzStanding
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.BbGreen
import cn.telnonor.app.ui.theme.BbInk
import cn.telnonor.app.ui.theme.BbInk2
import cn.telnonor.app.ui.theme.BbLine
import cn.telnonor.app.ui.theme.BbSurface

// Draws the podium of a blitz round: the top three standings side by side,
// followed by the player's place when it is past the podium.
@Composable
private fun BlitzPodium(
    round: BlitzRound,
    modifier: Modifier,
) {
    val standings: List<BlitzStanding> = round.standings()
    // The 1-based place of the player. It is 0 when no standing has the id "you", because
    // indexOfFirst returns -1.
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
            color = BbInk2,
            fontSize = 12.sp,
            letterSpacing = 3.sp,
            modifier = Modifier.testTag("blitz.podium"),
        )
        Text(
            if (place == 1) {
                getBlitzTr("你拿了第一！")
            } else {
                choose("你拿了第 $place 名", "You finished #$place")
            },
            color = BbInk,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        // Bottom alignment lets the blocks of different heights stand on one baseline, so the
        // heights show the ranking.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Draws second place on the left, first in the middle and third on the right. Indexing
            // standings directly requires at least three entries, or this throws.
            for (rank in listOf(1, 0, 2)) {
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
                            .background(BbSurface)
                            .border(
                                width = if (standing.id == "you") 2.dp else 1.dp,
                                color = if (standing.id == "you") BbGreen else BbLine,
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) { Text(person.emoji, fontSize = 29.sp) }
                    Text(
                        person.name,
                        color = BbInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(standing.total.toString(), color = BbInk2, fontWeight = FontWeight.SemiBold)

                    // First place gets the tallest block (155 dp), then second (120 dp), then
                    // third (92 dp). Keep this order in step with the colours below.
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
                        // Rank is 0-based from the list order, so the number printed on the block
                        // is rank + 1.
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

        // Adds a separate line only when the player is below the podium. A place of 0, meaning the
        // player is absent, shows nothing here.
        if (place > 3) {
            Text(
                "$place · 🙂 ${getBlitzTr("你")} · ${round.total}",
                color = BbGreen,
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
