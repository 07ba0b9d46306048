/*
 * Models one decoded feedback conversation. Its getters build display text through tr on every
 * read, so they follow the current language.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackThread(
    val id: Int,
    val message: String,
    val imageCount: Int,
    val status: String,
    val createdAt: Double,
    val updatedAt: Double,
    val unread: Int,
    val messages: List<FeedbackMessage>,
) {
    val original: String get() = if (message.isEmpty()) "（只发送了诊断信息）".tr else message
    /**
     * With no messages, preview falls back to original.
     */
    val preview: String get() = messages.lastOrNull()?.body ?: original
    val hasTeamReply: Boolean get() = messages.any { it.isTeam }
    /**
     * Any status other than "replied" or "closed", including unknown values, shows as waiting.
     */
    val statusLabel: String get() = when (status) {
        "replied" -> "已回复".tr
        "closed" -> "已处理".tr
        else -> "等待回复".tr
    }
}
