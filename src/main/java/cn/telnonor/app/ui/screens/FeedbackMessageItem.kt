package cn.telnonor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.telnonor.app.data.FeedbackMessage

@Composable
fun LazyItemScope.FeedbackMessageItem(items: List<Any?>, index: Int) {
    // Throws ClassCastException if the entry at index is not a FeedbackMessage.
    val msg = items[index] as FeedbackMessage
    cn.telnonor.app.ui.screens.FeedbackBubble(msg.body, msg.isTeam, msg.createdAt)
}
