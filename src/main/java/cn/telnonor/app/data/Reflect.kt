package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/**
 * 一笔支出之后的复盘：取值来自 REFLECT_NEED / REFLECT_PLAN / REFLECT_INFLUENCE / REFLECT_FEELING，
 * note 是「发生了什么」。都可以不填。
 */
@Serializable
data class Reflect(
    val need: String? = null,
    val plan: String? = null,
    val influence: String? = null,
    val feeling: String? = null,
    val note: String? = null,
)
