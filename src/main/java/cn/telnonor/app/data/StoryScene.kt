package cn.telnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single story scene with its optional NPC line and the choices offered. */
@Serializable
data class StoryScene(
    val setting: String? = null,
    val sceneTitle: String? = null,
    val emoji: String? = null,
    val npcName: String? = null,
    val npcLine: String? = null,
    val narrator: String = "",
    @SerialName("final") val isFinal: Boolean? = null,
    val choices: List<Choice> = emptyList(),
)
