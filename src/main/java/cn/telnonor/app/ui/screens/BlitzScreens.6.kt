package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.blitzNumber
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.components.bbPress
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbRed

@Composable
private fun BlitzOptions(model: BlitzViewModel) {
    val q = model.round.current
    val en = BBLang.isEN()
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // Options are laid out two per row, so an odd count leaves one in the last row. The index
        // row * 2 + col rebuilds the option's position in q.options for answer().
        q.options.chunked(2).forEachIndexed { row, pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                pair.forEachIndexed { col, opt ->
                    val i = row * 2 + col
                    // While lastCorrect is null no result is shown, so only the selection is
                    // highlighted. Once it is set, the correct option turns green and a wrong pick
                    // turns red.
                    val picked = model.lastCorrect == null && model.selected == i
                    val correctReveal = model.lastCorrect != null && model.round.current.correct == i
                    val bad = model.lastCorrect == false && model.selected == i
                    Text(
                        text = opt.text(en),
                        color = when {
                            // correctReveal is tested first, so the correct option stays green
                            // even when it is also the selection.
                            correctReveal -> bbGreen
                            bad -> bbRed
                            picked -> Color.White
                            else -> bbInk
                        },
                        modifier = Modifier
                            .weight(1f)
                            .bbCard(14.dp)
                            .bbPress { model.answer(i) }
                            .padding(horizontal = 8.dp, vertical = 14.dp),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Composable
private fun BlitzSlider(model: BlitzViewModel) {
    val q = model.round.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bbCard()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = blitzNumber(model.slider) + " " + q.unitLabel(BBLang.isEN()),
            color = bbGreen, fontSize = 29.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("blitz.slider.value")
        )
        // In the ANSWER phase q needs non-null min, max and step, since !! throws otherwise. Other
        // phases show the correct answer instead.
        if (model.phase == BlitzPhase.ANSWER) {
            // Slider steps counts only the stops between the two ends, so it is intervals minus
            // one. For min 0, max 100, step 10 that is 10 intervals and 9 steps. A step wider than
            // the range gives 0, a continuous slider.
            Slider(
                value = model.slider.toFloat(),
                onValueChange = { model.updateSlider(it) },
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
            Text(
                "✓ " + getBlitzTr("正确答案") + ": " + q.correctText(BBLang.isEN()),
                color = bbGreen, fontWeight = FontWeight.Bold
            )
        }
    }
}
