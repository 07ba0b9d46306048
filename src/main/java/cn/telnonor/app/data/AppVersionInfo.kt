package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** 应用版本/更新信息 */
@Serializable
data class AppVersionInfo(
    val latest: String? = null,
    val latestBuild: Int? = null,
    val minBuild: Int? = null,
    val url: String? = null,
    val note: String? = null,
)
