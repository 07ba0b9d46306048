package cn.telnonor.app.data

import java.time.LocalDate

/**
 * Local achievement store + prioritized daily set (questions you missed come back up).
 * Reads/writes [storage] directly; mutations notify [changed] so observers re-read.
 */
class BlitzProgress(
    val bank: BlitzBank,
    private val storage: BlitzStorage,
    private val changed: () -> Unit = {},
) {
    companion object {
        const val SCORE = "bb.blitz.daily.score"
        const val STREAK = "bb.blitz.daily.streak"
        const val LAST = "bb.blitz.daily.last"
        const val MISTAKES = "bb.blitz.mistakes"
        private const val SET_DAY = "bb.blitz.daily.set.day"
        private const val SET_IDS = "bb.blitz.daily.set.ids"
    }

    // A missing key or unparseable JSON gives an empty list instead of throwing.
    private inline fun <reified T> list(key: String): List<T> =
        runCatching { bbJson.decodeFromString<List<T>>(storage.text(key) ?: "[]") }.getOrDefault(emptyList())

    // ── personal best + ghost trail ──
    fun best(pack: String): Int = storage.number("bb.blitz.best.$pack")
    /** True only once the pack has actually been played (a present key, even 0 points). */
    fun played(pack: String): Boolean = storage.contains("bb.blitz.best.$pack")
    fun ghost(pack: String): List<Int> = list("bb.blitz.ghost.$pack")

    // ── mistakes (most recent first) ──
    val mistakes: List<String> get() = list<String>(MISTAKES).distinct().take(40)

    /** Record a question result — wrong ids rise to the front, correct ones drop out. */
    fun record(id: String, correct: Boolean) {
        // The id is removed first, so it is never listed twice.
        var m = mistakes.filterNot { it == id }
        // A wrong answer moves the id to the front. A correct one only removes it.
        if (!correct) m = listOf(id) + m
        // Only the 40 most recent misses are kept.
        storage.write(strings = mapOf(MISTAKES to bbJson.encodeToString(m.take(40))))
        changed()
    }

    /**
     * Bank a finished pack. Returns (firstRun, newBest); the ghost trail is only written
     * when a genuinely new best is set.
     */
    fun finishPack(pack: String, total: Int, cumulative: List<Int>): Pair<Boolean, Boolean> {
        val played = played(pack)
        val newBest = total > best(pack)
        // A first run is banked even if the total is not above best(pack), so played() turns true.
        // A replay writes only on a strictly higher total, and ties are ignored.
        if (!played || newBest) {
            storage.write(
                mapOf("bb.blitz.best.$pack" to total),
                if (newBest) mapOf("bb.blitz.ghost.$pack" to bbJson.encodeToString(cumulative))
                else emptyMap(),
            )
            changed()
        }
        // Both flags are never true together, because a first run is not reported as a new best.
        return (!played) to (played && newBest)
    }

    // ── daily challenge ──
    fun doneToday(day: LocalDate = LocalDate.now()): Boolean = storage.text(LAST) == day.toString()
    fun todayScore(day: LocalDate = LocalDate.now()): Int =
        if (doneToday(day)) storage.number(SCORE) else 0

    // The stored streak counts only while the last daily was today or yesterday. After a longer
    // gap this reads 0 but leaves storage unchanged.
    fun dayStreak(day: LocalDate = LocalDate.now()): Int =
        if (storage.text(LAST) in listOf(day.toString(), day.minusDays(1).toString())) storage.number(STREAK) else 0

    /** Bank today's run once (a replay doesn't re-bank) — keep the streak going. */
    fun finishDaily(score: Int, day: LocalDate = LocalDate.now()) {
        if (doneToday(day)) return
        // For example, last = yesterday with streak 3 gives 4. Any other last day restarts at 1.
        val streak = if (storage.text(LAST) == day.minusDays(1).toString()) storage.number(STREAK) + 1 else 1
        storage.write(mapOf(STREAK to streak, SCORE to score), mapOf(LAST to day.toString()))
        changed()
    }

    /**
     * Today's 5 questions, missed ones first (up to 2), topped up with the date-stamped
     * seeded shuffle of the rest. The set is locked into storage on first generation so a
     * mid-day record() can't reshuffle questions you've already seen.
     */
    fun dailyQuestions(day: LocalDate = LocalDate.now()): List<BlitzQuestion> {
        val byId = bank.questions.associateBy { it.id }
        if (storage.text(SET_DAY) == day.toString()) {
            val saved = list<String>(SET_IDS).distinct().mapNotNull { byId[it] }
            // The locked set is reused only if all 5 ids still resolve in the bank. Otherwise a
            // new set is generated.
            if (saved.size == 5) return saved
        }
        val today = mistakes.take(2).mapNotNull { byId[it] }.toMutableList()
        val rng = BlitzRng("daily|$day")
        val pool = bank.questions.toMutableList()
        // Seeded Fisher-Yates shuffle, so the day's set is deterministic.
        for (i in pool.lastIndex downTo 1) {
            val j = (rng.unit() * (i + 1)).toInt()
            pool[i] = pool[j].also { pool[j] = pool[i] }
        }
        // Misses already taken are skipped. A bank of fewer than 5 questions yields a shorter set.
        for (q in pool) if (today.size >= 5) break else if (today.none { it.id == q.id }) today += q
        // Locking the set does not call changed().
        storage.write(strings = mapOf(SET_DAY to day.toString(), SET_IDS to bbJson.encodeToString(today.map { it.id })))
        return today
    }

    /** Up to 8 of the most-recently-missed questions, in order — the error notebook. */
    fun reviewQuestions(): List<BlitzQuestion> =
        mistakes.take(8).mapNotNull { id -> bank.questions.firstOrNull { it.id == id } }
}
