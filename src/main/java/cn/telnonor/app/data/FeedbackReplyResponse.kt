package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** 回复反馈后带回的整条会话。 */
@Serializable
data class FeedbackReplyResponse(val thread: FeedbackThread)
