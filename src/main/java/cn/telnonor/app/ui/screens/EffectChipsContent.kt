/*
 * Renders one pill-shaped chip per attribute change in a choice. It is an extension on
 * FlowRowScope, so the chips are placed and wrapped by whichever FlowRow calls it.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Story

// 按属性名排序，把每项属性变化显示为一个圆形底色的小标签。
@Composable
internal fun FlowRowScope.EffectChipsContent(
    choice: Choice,
    story: Story
) {
    // A null effects map yields no chips instead of failing.
    val effects = choice.effects ?: emptyMap()
    // Sorting by key fixes the chip order whatever the map's own iteration order is; for example,
    // keys b then a are shown as a, b.
    val entries = effects.entries.sortedBy { entry -> entry.key }
    for (entry in entries) {
        // Each value is widened to Double before effLabel formats it together with the story and
        // the key.
        Text(
            text = effLabel(story, entry.key, entry.value.toDouble()),
            modifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = .22f)).padding(
                horizontal = 9.dp,
                vertical = 4.dp
            ),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
