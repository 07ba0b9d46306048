/*
 * Serializable challenge record with a status, an optional start day and a list of check days.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let input that omits startDay or checkDays still decode.
 */
@Serializable
data class ChallengeInstance(
    val id: String,
    val defId: String,
    val status: String,
    val startDay: String? = null,
    val checkDays: List<String> = emptyList(),
)
