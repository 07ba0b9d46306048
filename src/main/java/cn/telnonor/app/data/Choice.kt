package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/**
 * Only label is required; every other field defaults to null, so serialized input may omit those
 * keys.
 */
@Serializable
data class Choice(
    val label: String,
    val hint: String? = null,
    val effects: Map<String, Double>? = null,
    val consequence: String? = null,
    val tip: String? = null,
    val score: Int? = null,
    val next: String? = null,
    val end: String? = null
)
