/*
 * Decoded envelope pairing the feedback thread list with a top-level unread count.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackThreadsResponse(
    val threads: List<FeedbackThread>,
    val unread: Int,
)
