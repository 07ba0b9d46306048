package cn.telnonor.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Custom-category behaviour. Rules: cap 20, an 8-CHARACTER limit counted in
 * grapheme clusters (one emoji counts as one), built-in names de-duplicated
 * case-insensitively in both languages, icon whitelist, whitespace-normalized,
 * rename ripples into transactions, delete leaves history untouched.
 */
object CustomCategories {
    const val maxCustom = 20
    const val maxNameLength = 8
    const val defaultIcon = "tag.fill"

    /** Allowed icon names. */
    val icons = listOf(
        "tag.fill", "bolt.fill", "house.fill", "drop.fill",
        "wifi", "iphone", "car.fill", "tshirt.fill", "gift.fill", "heart.fill",
        "pawprint.fill", "cup.and.saucer.fill", "dumbbell.fill", "airplane",
        "music.note", "star.fill",
    )

    enum class NameError(val text: String) {
        EMPTY("给分类起个名字吧"),
        TOO_LONG("最多 8 个字"),
        BUILTIN("这个名字和系统分类重复了"),
        DUPLICATE("已经有这个分类了"),
        LIMIT("最多 20 个自定义分类"),
    }

    /** Carries the typed reason. */
    class InvalidName(val reason: NameError) : IllegalArgumentException(reason.text)

    // Both languages' built-ins, folded — so a custom name can never shadow a built-in
    // whichever language the user types.
    val reserved: Set<String> = CATS_ZH.entries
        .flatMap { (zh, en) -> listOf(zh, en, L10n.en[en] ?: en) }
        .map { it.lowercase() }
        .toSet()

    /**
     * \X matches one extended grapheme cluster, so a flag or skin-toned emoji counts as 1 where
     * String.length would count several UTF-16 units.
     */
    private val grapheme = Regex("\\X")

    /** Whitespace-split + single-space-join. */
    fun normalize(raw: String): String =
        raw.split(Regex("[\\s\\p{Z}]+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /** Grapheme clusters: "Coffee" is 6, one emoji is 1. */
    fun characterCount(name: String): Int = grapheme.findAll(name).count()

    fun validIcon(icon: String): String = if (icon in icons) icon else defaultIcon

    /**
     * Returns the trimmed name, or throws [InvalidName]. `renaming` exempts the
     * category currently being renamed from the duplicate check so it can be
     * "renamed" to a case variant of itself.
     */
    fun validate(raw: String, existing: List<CustomCategory>, renaming: String? = null): String {
        // Normalize first so whitespace-only input reports EMPTY and the length limit is counted
        // on the collapsed name.
        val name = normalize(raw)
        // The first matching rule wins, so a name both reserved and duplicated reports BUILTIN;
        // LIMIT is skipped when renaming because the count does not change.
        val violation = when {
            name.isEmpty() -> NameError.EMPTY
            characterCount(name) > maxNameLength -> NameError.TOO_LONG
            name.lowercase() in reserved -> NameError.BUILTIN
            // Only the entry named exactly `renaming` is exempt, so a case variant of itself
            // passes while a clash with any other entry does not.
            existing.any { it.name != renaming && it.name.lowercase() == name.lowercase() } -> NameError.DUPLICATE
            renaming == null && existing.size >= maxCustom -> NameError.LIMIT
            else -> null
        }
        if (violation != null) throw InvalidName(violation)
        return name
    }

    /**
     * Union two device copies, de-duplicated case-insensitively, first list wins
     * on collisions, capped at [maxCustom].
     */
    fun merged(primary: List<CustomCategory>, secondary: List<CustomCategory>): List<CustomCategory> {
        val seen = HashSet<String>()
        val out = ArrayList<CustomCategory>()
        // Primary comes first, so its entry and icon win a case-insensitive clash. De-duplication
        // runs before the cap: 15 primary plus 10 new secondary names gives 25, and take keeps the
        // first 20.
        for (c in primary + secondary) {
            if (seen.add(c.name.lowercase())) out.add(c)
        }
        return out.take(maxCustom)
    }

    /**
     * Each entry is decoded and validated on its own; malformed or invalid
     * entries are skipped instead of failing the whole list.
     */
    fun decodeList(value: JsonElement?): List<CustomCategory> {
        val array = value as? JsonArray ?: return emptyList()
        val kept = ArrayList<CustomCategory>()
        for (e in array) {
            val o = e as? JsonObject ?: continue
            val rawName = (o["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
            // Validating against the entries kept so far drops later case-duplicates, reserved
            // names and anything past the 20th, and stores the normalized name.
            val name = runCatching { validate(rawName, kept) }.getOrNull() ?: continue
            val icon = (o["icon"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: defaultIcon
            kept.add(CustomCategory(name, validIcon(icon)))
        }
        return kept
    }

    fun add(state: AppState, raw: String, icon: String): AppState {
        val name = validate(raw, state.customCats)
        return state.copy(customCats = state.customCats + CustomCategory(name, validIcon(icon)))
    }

    /** Renaming moves every historical charge to the new name (same category, new label). */
    fun rename(state: AppState, old: String, raw: String, icon: String): AppState {
        if (state.customCats.none { it.name == old }) return state
        val name = validate(raw, state.customCats, renaming = old)
        val cats = state.customCats.map {
            if (it.name == old) CustomCategory(name, validIcon(icon)) else it
        }
        // Only "out" transactions whose category equals the old name exactly are relabelled.
        val txs = state.transactions.map { if (it.kind == "out" && it.cat == old) it.copy(cat = name) else it }
        return state.copy(customCats = cats, transactions = txs)
    }

    /**
     * Deleting a category does NOT touch existing charges; [categoryLabel] shows
     * an unknown category as entered.
     */
    fun delete(state: AppState, name: String): AppState =
        state.copy(customCats = state.customCats.filter { it.name != name })
}
