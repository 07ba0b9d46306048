package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/**
 * 一段互动故事：由 kotlinx.serialization 解析，字段名即序列化名。
 *
 * 从 [start] 指向的场景开始，场景与结局分别按 id 存放在 [scenes] 和 [endings] 中。
 */
@Serializable
data class Story(
    val id: String,
    val title: String,
    val level: String? = null,
    val time: String? = null,
    val cat: String? = null,
    val icon: String? = null,
    val color: String? = null,
    val tint: String? = null,
    val desc: String? = null,
    val intro: String? = null,
    val moneyLabel: String? = null,
    val goal: Double? = null,
    val stats: Map<String, Double> = emptyMap(),
    val statBar: List<String> = emptyList(),
    val start: String,
    val scenes: Map<String, StoryScene> = emptyMap(),
    val endings: Map<String, Ending> = emptyMap(),
)
