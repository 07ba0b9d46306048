package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** 结局：DoneView 显示的内容；minScore 供 pickByScore 按累计得分挑选。 */
@Serializable
data class Ending(
    val title: String,
    val emoji: String? = null,
    val desc: String? = null,
    val good: String? = null,     // 做得好
    val better: String? = null,   // 可以更好
    val habit: String? = null,    // 养成习惯
    val minScore: Int? = null,
)
