/*
 * Decoded AI chat reply; source defaults to empty when the server omits it.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AIResponse(
    val reply: String,
    val source: String = "",
)
