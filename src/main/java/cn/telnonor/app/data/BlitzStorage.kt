package cn.telnonor.app.data

/** Key-value storage behind [BlitzProgress]; [BlitzPreferences] is the Android one. */
interface BlitzStorage {
    fun text(key: String): String?
    fun number(key: String): Int
    fun contains(key: String): Boolean
    fun write(numbers: Map<String, Int> = emptyMap(), strings: Map<String, String> = emptyMap())
}
