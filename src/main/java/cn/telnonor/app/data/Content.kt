/*
 * Parses four JSON asset lists into read-only properties, using an empty list for any file that
 * fails to open or decode. The lookup helpers then scan those lists in order. load must run before
 * the lookups, or they only see the initial empty lists.
 */
package cn.telnonor.app.data

import android.content.Context
import android.content.res.AssetManager
import kotlinx.serialization.builtins.ListSerializer

/** 内容仓库 —— 从 assets 解析四份静态数据；解析失败时对应列表为空。 */
object Content {

    private var loaded = false

    var stories: List<Story> = emptyList()
        private set
    var lessons: List<Lesson> = emptyList()
        private set
    var codex: List<CodexEntry> = emptyList()
        private set
    var challengeDefs: List<ChallengeDef> = emptyList()
        private set

    /** 课程分类固定顺序 —— 预算/习惯/攒/花/安全网。 */
    val lessonCatOrder = listOf("budget", "habit", "save", "spend", "safety")

    fun load(context: Context) {
        // A repeat call returns at once, so the assets are read only once. The loaded flag is set
        // only after all four parses finish.
        if (loaded) return
        val am = context.assets
        stories = runCatching { bbJson.decodeFromString(ListSerializer(Story.serializer()), am.readText("stories.json")) }
            .getOrDefault(emptyList())
        lessons = runCatching { bbJson.decodeFromString(ListSerializer(Lesson.serializer()), am.readText("lessons.json")) }
            .getOrDefault(emptyList())
        codex = runCatching { bbJson.decodeFromString(ListSerializer(CodexEntry.serializer()), am.readText("codex.json")) }
            .getOrDefault(emptyList())
        challengeDefs = runCatching { bbJson.decodeFromString(ListSerializer(ChallengeDef.serializer()), am.readText("challenge_defs.json")) }
            .getOrDefault(emptyList())
        loaded = true
    }

    /**
     * Reads the asset as UTF-8, and use closes the stream even when reading throws.
     */
    private fun AssetManager.readText(name: String): String =
        open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * If an id is duplicated, this returns the first match. It returns null when nothing matches.
     */
    fun story(id: String): Story? = stories.firstOrNull { it.id == id }
    fun lessonsInCat(cat: String): List<Lesson> = lessons.filter { it.cat == cat }
    fun challengeDef(id: String): ChallengeDef? = challengeDefs.firstOrNull { it.id == id }
}
