/*
 * Shows the send button's text, which swaps to a sending label while busy is true and updates when
 * busy changes.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.telnonor.app.data.tr

@Composable
internal fun RowScope.FeedbackSendButtonLabel(busy: MutableState<Boolean>) {
    Text((if (busy.value) "正在发送…" else "发送").tr)
}
