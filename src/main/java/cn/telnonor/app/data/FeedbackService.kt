package cn.telnonor.app.data

/** 反馈收件箱传输层契约。 */
interface FeedbackService {
    /** 我的反馈会话。 */
    suspend fun feedbackThreads(clientKey: String?): FeedbackThreadsResponse

    /** 用户回一句话。 */
    suspend fun sendFeedbackReply(id: Int, message: String, clientKey: String?): FeedbackThread

    /** 把会话标记为已读。 */
    suspend fun markFeedbackRead(id: Int, clientKey: String?)
}
