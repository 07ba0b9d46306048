/*
 * Describes one lesson record for kotlinx.serialization, in which only id, cat and title are
 * required.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, cat or title is missing; any other field left out of the input becomes
 * null through its default.
 */
@Serializable
data class Lesson(
    val id: String,
    val cat: String,
    val title: String,
    val level: String? = null,
    val time: String? = null,
    val desc: String? = null,
    val explanation: String? = null,
    val points: List<String>? = null,
    val example: String? = null,
    val task: String? = null,
    val actionLabel: String? = null,
    val video: LessonVideo? = null
)
