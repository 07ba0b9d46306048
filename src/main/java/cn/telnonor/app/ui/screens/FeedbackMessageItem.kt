/*
 * Renders the message at an index in the list as a bubble with its body, team flag and time.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.telnonor.app.data.FeedbackMessage

@Composable
fun LazyItemScope.FeedbackMessageItem(messages: List<FeedbackMessage>, index: Int) {
    val msg = messages[index]
    FeedbackBubble(msg.body, msg.isTeam, msg.createdAt)
}
