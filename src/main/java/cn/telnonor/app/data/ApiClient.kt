package cn.telnonor.app.data

import okhttp3.MediaType.Companion.toMediaType

/**
 * The route name is appended directly after r=.
 */
private const val BASE = "https://service.example/api.php?r="
internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
