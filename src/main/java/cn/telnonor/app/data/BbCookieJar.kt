/*
 * Keeps every cookie from responses in an in-memory map keyed by name, and sends all of them with
 * each request whatever the URL. Only the session cookie's value is written to preferences, and
 * init rebuilds it at startup as a secure root-path cookie; clear wipes both the map and the
 * stored preferences.
 */
package cn.telnonor.app.data

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie 持久化：保存 bb_session，应用启动时恢复，实现登录保持。
 */
class BbCookieJar(context: Context) : CookieJar {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("bb_cookies", Context.MODE_PRIVATE)
    private val store = LinkedHashMap<String, Cookie>()

    init {
        prefs.getString("bb_session", null)?.takeIf { it.isNotEmpty() }?.let { value ->
            store["bb_session"] = Cookie.Builder()
                .name("bb_session")
                .value(value)
                .domain("service.example")
                .path("/")
                .secure()
                .build()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { c ->
            store[c.name] = c
            if (c.name == "bb_session") {
                prefs.edit().putString("bb_session", c.value).apply()
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = store.values.toList()

    fun clear() {
        store.clear()
        prefs.edit().clear().apply()
    }
}
