package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** 挑战定义（challenge_defs.json）；days 是完成所需的不同打卡天数。 */
@Serializable
data class ChallengeDef(
    val id: String,
    val title: String,
    val desc: String? = null,
    val tip: String? = null,
    val level: String? = null,
    val icon: String? = null,
    val days: Int = 1,
    val saving: Double? = null,   // 每打卡一天省下的钱（累计省下）
)
