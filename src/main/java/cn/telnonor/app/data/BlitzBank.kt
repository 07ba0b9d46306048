package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** 题包 + 题目池 */
@Serializable
data class BlitzBank(
    val packs: List<BlitzPack>,
    val questions: List<BlitzQuestion>,
)
