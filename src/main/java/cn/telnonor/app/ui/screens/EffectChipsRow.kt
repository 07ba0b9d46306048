/*
 * Lays out a choice's effect chips in a FlowRow, so chips that don't fit on one line wrap to the
 * next, 8dp apart across and 6dp between lines.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Story

// 以自动换行的方式排列属性变化标签。
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EffectChipsRow(
    choice: Choice,
    story: Story
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // This call compiles only inside the FlowRow's content lambda, because EffectChipsContent
        // needs a FlowRowScope receiver.
        EffectChipsContent(choice, story)
    }
}
