package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.getBlitzTr

/**
 * Indexed by tile position, paired one-to-one with answerIcons. Both hold four entries, so i must
 * stay below four.
 */
private val answerColors = listOf(
    Color(0xFF3E5F4D), Color(0xFF3A5A78),
    Color(0xFF9C5B2A), Color(0xFF7A4A6E),
)
private val answerIcons = listOf(Icons.Filled.Star, Icons.Filled.Eco, Icons.Filled.Bolt, Icons.Filled.DarkMode)

// Answer tiles, laid out two per row; colour and icon follow the choice's position in the shuffled order.
@Composable
private fun BlitzOptions(m: BlitzViewModel) {
    val q = m.round.current; val reveal = m.phase == BlitzPhase.REVEAL
    // During REVEAL the last recorded answer is the one just given.
    val result = if (reveal) m.round.answers.last() else null
    val labels = q.choices(BBLang.isEN())
    for (pair in m.round.options[m.round.index].chunked(2)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (c in pair) {
                // i is the tile's position in the shuffled order and picks its colour and icon. c
                // is the choice's own index and drives the label, the answer check and the test
                // tag.
                val i = m.round.options[m.round.index].indexOf(c)
                // isS is false on a timeout, so no tile is outlined. A correct pick sets both isR
                // and isS.
                val isR = reveal && q.answer == c; val isS = reveal && result != null &&
                    result.choice == c && !result.timedOut
                // In reveal, only the correct tile and the player's pick stay at full opacity.
                var box = Modifier.weight(1f).heightIn(min = if (q.type == "tf") 155.dp else 128.dp)
                    .alpha(if (reveal && !isR && !isS) 0.3f else 1f)
                    .clip(RoundedCornerShape(16.dp)).background(answerColors[i])
                if (isS) box = box.border(3.dp, Color.White, RoundedCornerShape(16.dp))
                // Tiles accept taps only before reveal, so an answer can't be changed afterwards.
                if (!reveal) box = box.clickable(role = Role.Button) { selectChoice(m, c) }
                // The tag uses c, so tests find a choice whatever the shuffle.
                Column(box.testTag("blitz.choice.$c").padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = if (q.type == "tf") Alignment.CenterHorizontally
                                          else Alignment.Start) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = if (q.type == "tf") Arrangement.Center
                                                else Arrangement.SpaceBetween) {
                        // In true/false questions, choice 0 gets thumbs-up and any other choice
                        // gets thumbs-down.
                        Icon(if (q.type == "tf") (if (c == 0) Icons.Filled.ThumbUp else Icons.Filled.ThumbDown)
                             else answerIcons[i], null, Modifier.size(if (q.type == "tf") 38.dp else 27.dp),
                             tint = Color.White)
                        // isR takes precedence, so a correct pick shows the check, not the cross.
                        if (isR || isS) Icon(if (isR) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                            getBlitzTr(if (isR) "答对了" else "答错了"), Modifier.size(24.dp), tint = Color.White)
                    }
                    Text(labels[c], color = Color.White,
                        fontSize = if (q.type == "tf") 27.sp else 16.sp, fontWeight = FontWeight.Bold,
                        textAlign = if (q.type == "tf") TextAlign.Center else TextAlign.Start)
                }
            }
        }
    }
}
