package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** Agent 密码本条目 —— 骗局档案夹。 */
@Serializable
data class CodexEntry(
    val id: String,
    val title: String,
    val category: String,
    val signs: List<String> = emptyList(),
    val defense: List<String> = emptyList(),
    val story: String? = null,
    val storyTitle: String? = null,
)
