/*
 * Holds one lesson video's descriptive fields, all nullable with null defaults, so serialized
 * input may omit any of them.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LessonVideo(
    val videoTitle: String? = null,
    val videoProvider: String? = null,
    val videoUrl: String? = null,
    val thumbnailUrl: String? = null,
    val author: String? = null
)
