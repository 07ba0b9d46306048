/*
 * Converts between AppState and a JsonObject through bbJson. decode reads five known keys into
 * typed fields and hands customCats to CustomCategories.decodeList. It turns a missing or
 * unparseable transactions, challenges or progress value into an empty list. encode writes the
 * typed fields back first, then appends the extras, so a round trip can replace a malformed known
 * value with an empty list.
 */
package cn.telnonor.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * AppState 与 JSON state 形状互转。
 * 已知 key 由 [decode] 强类型映射；其它未知 key 原样收进 extras，写回时保留，不丢数据。
 */
object StateCodec {

    /**
     * decode leaves these keys out of extras, and encode skips them when copying extras.
     */
    private val known = setOf(
        "transactions", "gameProgress", "lessonProgress", "challenges", "customCats"
    )

    fun decode(obj: JsonObject): AppState {
        // A missing key and a value that fails to decode both end as an empty list: runCatching
        // turns the exception into null, and orEmpty maps null to an empty list.
        val tx = obj["transactions"]?.let { runCatching { bbJson.decodeFromJsonElement(ListSerializer(Transaction.serializer()), it) }.getOrNull() }.orEmpty()
        val ch = obj["challenges"]?.let { runCatching { bbJson.decodeFromJsonElement(ListSerializer(ChallengeInstance.serializer()), it) }.getOrNull() }.orEmpty()
        // Example: {"transactions": [], "theme": "dark"} gives extras {"theme": "dark"}.
        val extras = JsonObject(obj.filterKeys { it !in known })
        return AppState(
            transactions = tx,
            gameProgress = decodeStrs(obj, "gameProgress"),
            lessonProgress = decodeStrs(obj, "lessonProgress"),
            challenges = ch,
            customCats = CustomCategories.decodeList(obj["customCats"]),
            extras = extras
        )
    }

    /**
     * Same fallback as decode: an absent key, or a value that is not a JSON array of strings,
     * returns an empty list.
     */
    private fun decodeStrs(obj: JsonObject, key: String): List<String> {
        val el = obj[key] ?: return emptyList()
        return runCatching { bbJson.decodeFromJsonElement(ListSerializer(String.serializer()), el) }.getOrNull().orEmpty()
    }

    fun encode(s: AppState): JsonObject = buildJsonObject {
        put("transactions", bbJson.encodeToJsonElement(ListSerializer(Transaction.serializer()), s.transactions))
        put("gameProgress", bbJson.encodeToJsonElement(ListSerializer(String.serializer()), s.gameProgress))
        put("lessonProgress", bbJson.encodeToJsonElement(ListSerializer(String.serializer()), s.lessonProgress))
        put("challenges", bbJson.encodeToJsonElement(ListSerializer(ChallengeInstance.serializer()), s.challenges))
        put("customCats", bbJson.encodeToJsonElement(ListSerializer(CustomCategory.serializer()), s.customCats))
        // Repeating the known-key check keeps an extras entry with a known key from replacing the
        // typed value put above.
        for ((k, v) in s.extras) if (k !in known) put(k, v)
    }
}
