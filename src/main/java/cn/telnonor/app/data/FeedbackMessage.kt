/*
 * Holds one serialized message in a feedback thread; it counts as a team message only when author
 * is exactly "team".
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** 反馈会话里的一条消息。 */
@Serializable
data class FeedbackMessage(
    val id: Int,
    val author: String,
    val body: String,
    val createdAt: Double,
) {
    val isTeam: Boolean get() = author == "team"
}
