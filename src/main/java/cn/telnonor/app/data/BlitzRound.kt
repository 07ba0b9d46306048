/*
 * Runs one quiz session: questions, rival seed, choice order and any pack ghost are fixed at
 * construction, then the caller alternates submit and next until next returns false. submit scores
 * the player and every rival and records deltas and places climbed; next advances and, after the
 * last question, reports the total to BlitzProgress once.
 */
package cn.telnonor.app.data

import java.time.LocalDate
import kotlin.random.Random

class BlitzRound(
    val mode: BlitzMode,
    val packId: String?,
    val progress: BlitzProgress,
    val day: LocalDate = LocalDate.now(),
    random: Random = Random.Default
) {
    val questions: List<BlitzQuestion> = when (mode) {
        BlitzMode.DAILY -> progress.dailyQuestions(day)
        BlitzMode.PACK -> progress.bank.questions.filter { it.pack == packId }
        BlitzMode.REVIEW -> progress.reviewQuestions()
    }
    /**
     * Seeds depend only on mode and day or pack, so rivals answer a given question identically
     * whenever the same round is replayed.
     */
    val seed: String = when (mode) {
        BlitzMode.DAILY -> "daily|$day"
        BlitzMode.PACK -> "pack|$packId"
        BlitzMode.REVIEW -> "review|$day"
    }
    /**
     * Display order per question: quiz choices are shuffled with random, other types keep their
     * index order.
     */
    val options: List<List<Int>> = questions.map { question ->
        val indices = question.choices(false).indices.toList()
        if (question.type == "quiz") indices.shuffled(random) else indices
    }
    /**
     * Only pack rounds carry a ghost, read by answer index in standings; packId must be non-null
     * here.
     */
    val ghost: List<Int> = if (mode == BlitzMode.PACK) {
        progress.ghost(requireNotNull(packId))
    } else {
        emptyList()
    }

    var index = 0
        private set
    val answers = mutableListOf<BlitzResult>()
    val cumulative = mutableListOf<Int>()
    private val totals = (listOf("you") + BlitzRival.all.map { it.id })
        .associateWith { 0 }
        .toMutableMap()
    private val streaks = mutableMapOf<String, Int>()
    private val deltas = mutableMapOf<String, Int>()
    private var ranks = emptyMap<String, Int>()
    var firstRun = false
        private set
    var newRecord = false
        private set
    var finished = false
        private set
    var streak = 0
        private set
    var bestStreak = 0
        private set

    init {
        // Construction fails on an empty question list, since current indexes questions directly.
        require(questions.isNotEmpty())
    }

    val total: Int
        get() = totals.getValue("you")

    val current: BlitzQuestion
        get() = questions[index]

    val correctCount: Int
        get() = answers.count { it.correct }

    fun standings(): List<BlitzStanding> = totals.map { (id, total) ->
        BlitzStanding(id, total, deltas[id] ?: 0, ranks[id] ?: 0)
    }.toMutableList().also { rows ->
        if (ghost.isEmpty()) return@also
        // The ghost total is read at the latest answered index, holds at its last entry if the
        // round outlasts it, and is 0 before any answer; e.g. ghost [800, 1700] after two answers
        // gives 1700 with delta 900.
        val last = answers.lastIndex
        val total = ghost.getOrNull(last) ?: if (last >= 0) ghost.last() else 0
        val previous = ghost.getOrNull(last - 1) ?: 0
        rows += BlitzStanding("ghost", total, (total - previous).coerceAtLeast(0), ranks["ghost"] ?: 0)
    }.sortedByDescending { it.total }

    fun submit(choice: Int? = null, value: Double? = null, elapsed: Double): BlitzResult {
        // Repeat calls for the current question return the stored result, so it is never scored
        // twice.
        answers.getOrNull(index)?.let { return it }
        check(!finished)
        // Order before scoring, used below to count places climbed.
        val before = standings().map { it.id }
        val question = current
        // No input, or an answer after the limit, is a timeout and never correct.
        val timeout = (choice == null && value == null) || elapsed > question.limit
        val correct = !timeout && when (question.type) {
            "slider" -> value != null && BlitzScore.sliderCorrect(question, value)
            else -> choice == question.answer
        }
        streak = if (correct) streak + 1 else 0
        bestStreak = maxOf(bestStreak, streak)
        val points = BlitzScore.points(correct, elapsed, question.limit)
        // The player gets a bonus only when correct; a wrong rival has streak 0, whose bonus is
        // also 0.
        val streakBonus = if (correct) BlitzScore.streakBonus(streak) else 0
        deltas["you"] = points + streakBonus
        totals["you"] = total + points + streakBonus
        for (rival in BlitzRival.all) {
            val (rivalCorrect, rivalElapsed) = rival.play(question, seed)
            val nextStreak = if (rivalCorrect) (streaks[rival.id] ?: 0) + 1 else 0
            streaks[rival.id] = nextStreak
            val delta = BlitzScore.points(rivalCorrect, rivalElapsed, question.limit) +
                BlitzScore.streakBonus(nextStreak)
            deltas[rival.id] = delta
            totals[rival.id] = totals.getValue(rival.id) + delta
        }
        val result = BlitzResult(
            question,
            choice,
            value,
            timeout,
            correct,
            points,
            streakBonus,
            streak
        )
        answers += result
        cumulative += total
        progress.record(question.id, correct)
        // Places each competitor climbed with this answer
        ranks = if (index == 0) {
            emptyMap()
        } else {
            // A competitor now first that was third gets 2; drops clamp to 0.
            standings().mapIndexed { position, row ->
                row.id to (before.indexOf(row.id) - position).coerceAtLeast(0)
            }.toMap()
        }
        return result
    }

    fun next(): Boolean {
        // The current question must be answered before advancing.
        check(answers.size == index + 1)
        if (index < questions.lastIndex) {
            index += 1
            return true
        }
        // Repeated calls at the end report the result only once.
        if (!finished) {
            when (mode) {
                BlitzMode.DAILY -> progress.finishDaily(total, day)
                BlitzMode.PACK -> {
                    val id = requireNotNull(packId)
                    val result = progress.finishPack(id, total, cumulative)
                    firstRun = result.first
                    newRecord = result.second
                }
                BlitzMode.REVIEW -> Unit
            }
            finished = true
        }
        return false
    }
}
