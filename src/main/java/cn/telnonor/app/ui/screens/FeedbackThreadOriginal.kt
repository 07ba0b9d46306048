/*
 * Renders a thread's original post through the same bubble as replies, not marked as from the
 * team, with its image count.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.telnonor.app.data.FeedbackThread

/** 工单本体（仅首条），作为对话滚动区的首项，随回复一起滚动。 */
@Composable
internal fun LazyItemScope.FeedbackThreadOriginal(thread: FeedbackThread) {
    FeedbackBubble(thread.original, false, thread.createdAt, thread.imageCount)
}
