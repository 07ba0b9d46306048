/*
 * Tests the quick-answer game in two ways. One is a full daily round through MainActivity, with
 * the main looper's clock moved by hand. The others are unit checks of BlitzRound, BlitzProgress
 * and BlitzScore over the bundled question bank, using in-memory storage. Progress holds the
 * mistakes list, the locked daily set, pack bests with their ghosts and the day streak; a round
 * takes its questions from it and records each answer back into it. The screen test finds widgets
 * by test tag, and its idle times must match the round's lobby, reading and limit timers.
 */
package cn.telnonor.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BlitzBank
import cn.telnonor.app.data.BlitzMode
import cn.telnonor.app.data.BlitzProgress
import cn.telnonor.app.data.BlitzQuestion
import cn.telnonor.app.data.BlitzRound
import cn.telnonor.app.data.BlitzScore
import cn.telnonor.app.data.BlitzStorage
import cn.telnonor.app.data.Phase
import cn.telnonor.app.data.bbJson
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlin.random.Random

/** In-memory BlitzStorage for the rules. */
private class MemStorage : BlitzStorage {
    /**
     * Numbers and strings share one map, so a key holds whichever type was written to it last.
     */
    val map = mutableMapOf<String, Any>()
    override fun text(key: String) = map[key] as? String
    /**
     * A missing key, or one holding a string, reads as 0.
     */
    override fun number(key: String) = map[key] as? Int ?: 0
    override fun contains(key: String) = key in map
    /**
     * Numbers are merged before strings, so a key present in both maps ends up holding the string.
     */
    override fun write(numbers: Map<String, Int>, strings: Map<String, String>) { map += numbers; map += strings }
}

/**
 * The path is relative to the working directory, so the tests expect to run from the module
 * folder. Every count asserted below depends on this asset's contents.
 */
private val bank: BlitzBank = bbJson.decodeFromString(File("src/main/assets/quiz.json").readText())
/**
 * A fixed day, so daily sets and streak arithmetic repeat from run to run.
 */
private val day = LocalDate.of(2025, 3, 10)

@RunWith(RobolectricTestRunner::class)
class BlitzTest {
    private val server = appServer {
        if (it.path!!.endsWith("auth/me")) MockResponse().setBody("""{"user":null}""")
        else MockResponse().setResponseCode(404)
    }.also { onboardedGuest() }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The round's timers run on the main looper's clock; the screen first composes what the last step changed.
    private fun idle(ms: Long) { rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
    private fun tag(t: String) = rule.onNodeWithTag(t)

    /** Answers [q] right or wrong through its tiles or its slider. */
    private fun answer(q: BlitzQuestion, right: Boolean) {
        if (q.type == "slider") {
            // A wrong slider value is min, or max when the answer itself is min. For example, min
            // 0, max 100 and value 0 give 100.
            val v = if (right) q.value!! else if (q.value == q.min) q.max!! else q.min!!
            // For example, min 0, max 100 and step 20 give 100 / 2 / 20 = 2.5, which Math.rint
            // rounds half-even to 2, so the slider starts at 40.
            val start = q.min!! + Math.rint((q.max!! - q.min!!) / 2 / q.step!!) * q.step!!  // the slider starts mid-way
            // The slider is moved only when the target differs from its starting value; the lock
            // button then submits whatever it holds.
            if (v != start) tag("blitz.slider").performSemanticsAction(SemanticsActions.SetProgress) { it(v.toFloat()) }
            tag("blitz.lock").performClick()
        } else {
            // The wrong tile is the next index, wrapping around: with 4 tiles and answer 3, tile 0
            // is picked.
            tag("blitz.choice.${if (right) q.answer!! else (q.answer!! + 1) % q.choices(false).size}").performClick()
        }
    }

    @Test fun dailyRoundThroughTheScreenBanksScoreAndStreak() {
        val store = ViewModelProvider(rule.activity)[AppStore::class.java]
        rule.until(20_000) { store.phase == Phase.APP }
        tag("blitz.daily").performScrollTo().performClick()
        // Called without a day, unlike the unit tests below, which pass the fixed one.
        val qs = store.blitz.progress.dailyQuestions()
        idle(2400)                                      // lobby
        // Question 1 is answered wrong, question 2 is left to run out and the rest are answered
        // right. With a 20 s limit, question 2 waits 2200 + 20000 + 100 = 22300 ms; the extra 100
        // ms carries it past the deadline.
        qs.forEachIndexed { i, q ->
            if (i == 2) idle(2200 + q.limit.toLong() * 1000 + 100)  // reading, then time runs out
            else { idle(2300); answer(q, right = i != 1) }  // reading, then answer at once
            tag("blitz.reveal").assertExists()
            if (i == 2) rule.onNodeWithText("时间到").assertExists()
            // Every question ends on the reveal view, answered or not, and next moves on from
            // there.
            tag("blitz.next").performClick()
        }
        tag("blitz.results").performClick()
        tag("blitz.summary").assertExists()
        // 1000 for each of three fast right answers, +100 for the two in a row at the end.
        rule.onNodeWithText("3100").assertExists()
        val p = store.blitz.progress
        assertTrue(p.doneToday())
        assertEquals(3100, p.todayScore())
        assertEquals(1, p.dayStreak())
        // Newest mistake first: the timed-out question 2 comes before the wrongly answered
        // question 1.
        assertEquals(listOf(qs[2].id, qs[1].id), p.mistakes)
        tag("blitz.done").performClick()
        rule.onNodeWithText("连续 1 天").assertExists()
    }

    @Test fun roundScoring() {
        val progress = BlitzProgress(bank, MemStorage())
        // A pack round over the save pack with a seeded Random, so its question order is the same
        // on every run.
        val r = BlitzRound(BlitzMode.PACK, "save", progress, day, Random(1))
        // A pack round holds every question the bank tags with that pack.
        assertEquals(bank.questions.count { it.pack == "save" }, r.questions.size)
        val first = r.submit(choice = r.current.answer, elapsed = 10.0)
        assertTrue(first.correct)
        assertEquals(750, first.points)                     // 10 s of a 20 s limit
        assertEquals(0, first.bonus)
        assertEquals(first, r.submit(choice = 99, elapsed = 1.0))   // a resubmit keeps the first result
        assertEquals(first.points, r.total)
        r.next()
        val second = r.submit(choice = r.current.answer, elapsed = 0.2)
        // A near-instant second right answer scores the full 1000, and two right answers in a row
        // add the 100 streak bonus.
        assertEquals(1000 to 100, second.points to second.bonus)
        assertEquals(2, r.streak)
        r.next()
        // A right choice submitted past the limit counts as a timeout and earns nothing.
        val late = r.submit(choice = r.current.answer, elapsed = r.current.limit + 1)
        assertTrue(late.timedOut); assertFalse(late.correct); assertEquals(0, late.points + late.bonus)
        r.next()
        // With no choice given, the answer is a timeout; the streak drops to 0 while bestStreak
        // keeps 2.
        val none = r.submit(elapsed = 3.0)
        assertTrue(none.timedOut); assertEquals(0, r.streak); assertEquals(2, r.bestStreak)
        // 750 + 1000 + 100 = 1850; the two misses add nothing.
        assertEquals(first.points + 1100, r.total)
        // Both misses were recorded into progress, newest first.
        assertEquals(listOf(r.questions[3].id, r.questions[2].id), progress.mistakes)
    }

    @Test fun standingsClimb() {
        // A daily round with no pack and no Random passed in.
        val r = BlitzRound(BlitzMode.DAILY, null, BlitzProgress(bank, MemStorage()), day)
        r.submit(elapsed = 1.0)                          // a timeout: no climb on the first answer
        assertTrue(r.standings().all { it.rise == 0 })
        // next() returns false after the last question, so the loop answers every remaining
        // question quickly and correctly.
        while (r.next()) {
            val before = r.standings().map { it.id }
            r.submit(choice = r.current.answer, value = r.current.value, elapsed = 0.1)
            // Rise counts the places a row climbed: moving from index 3 to 1 gives 2, while
            // staying or falling gives 0.
            r.standings().forEachIndexed { i, s -> assertEquals(maxOf(0, before.indexOf(s.id) - i), s.rise) }
            // The player's row has the id you, and its gain equals this question's points plus
            // bonus.
            assertEquals(r.answers.last().points + r.answers.last().bonus, r.standings().first { it.id == "you" }.gain)
        }
        // Rows end up sorted by total, highest first.
        assertTrue(r.standings().zipWithNext().all { (a, b) -> a.total >= b.total })
        assertEquals(4, r.standings().size)
    }

    @Test fun progressDailySetMistakesPacksAndStreak() {
        val store = MemStorage()
        val p = BlitzProgress(bank, store)
        // The daily set is locked for the day, even when mistakes change mid-day.
        val set = p.dailyQuestions(day)
        // A daily set holds five questions.
        assertEquals(5, set.size)
        p.record(bank.questions.last().id, false)
        assertEquals(set, p.dailyQuestions(day))
        // The next day puts up to two recent mistakes first.
        p.record(bank.questions[0].id, false)
        p.record(bank.questions[1].id, false)
        // Three mistakes exist at this point (q1, q0, then the bank's last question), but only the
        // two newest lead the next day's set.
        assertEquals(listOf(bank.questions[1].id, bank.questions[0].id), p.dailyQuestions(day.plusDays(1)).take(2).map { it.id })
        // Most recent first, a right answer drops out, at most 40 kept.
        p.record(bank.questions[0].id, true)
        // A right answer to question 0 removes it, and the other mistakes keep their order.
        assertEquals(listOf(bank.questions[1].id, bank.questions.last().id), p.mistakes)
        bank.questions.forEach { p.record(it.id, false) }
        // Recording every question wrong in bank order keeps only the newest 40. This assumes the
        // bank holds at least 40 questions.
        assertEquals(40, p.mistakes.size)
        assertEquals(bank.questions.last().id, p.mistakes.first())
        // With this many mistakes, a review set holds 8 questions.
        assertEquals(8, p.reviewQuestions().size)
        // A first run is banked even at 0; a new best writes the ghost; a lower or equal run changes nothing.
        assertEquals(true to false, p.finishPack("scam", 0, listOf(0)))
        // The zero run counts as played, yet its ghost is empty even though one score was passed
        // in.
        assertTrue(p.played("scam")); assertEquals(emptyList<Int>(), p.ghost("scam"))
        assertEquals(false to true, p.finishPack("scam", 900, listOf(400, 900)))
        assertEquals(false to false, p.finishPack("scam", 900, listOf(900, 900)))
        // After the equal run, the best and the ghost still come from the first 900 run.
        assertEquals(900 to listOf(400, 900), p.best("scam") to p.ghost("scam"))
        // The streak grows day by day, is banked once a day, and lapses after a missed day.
        p.finishDaily(500, day); p.finishDaily(800, day.plusDays(1)); p.finishDaily(999, day.plusDays(1))
        assertEquals(2 to 800, p.dayStreak(day.plusDays(1)) to p.todayScore(day.plusDays(1)))
        // A day not yet played keeps the streak alive; a whole missed day drops it to 0.
        assertEquals(2, p.dayStreak(day.plusDays(2)))
        assertEquals(0, p.dayStreak(day.plusDays(3)))
        p.finishDaily(300, day.plusDays(3))
        // Playing after the lapse starts the count again at 1.
        assertEquals(1, p.dayStreak(day.plusDays(3)))
    }

    @Test fun score() {
        // At 0.4 s the answer still scores the full 1000.
        assertEquals(1000, BlitzScore.points(true, 0.4, 20.0))
        assertEquals(750, BlitzScore.points(true, 10.0, 20.0))
        // Past the limit, a right answer keeps 500, and a wrong one scores 0.
        assertEquals(500, BlitzScore.points(true, 30.0, 20.0))
        assertEquals(0, BlitzScore.points(false, 1.0, 20.0))
        // Bonus by streak length: 0 and 1 give nothing. The other pairs fit 100 for each answer
        // past the first, capped at 500: a streak of 5 gives 400, and 6 and 9 give 500.
        assertEquals(listOf(0, 0, 100, 400, 500, 500), listOf(0, 1, 2, 5, 6, 9).map { BlitzScore.streakBonus(it) })
        val slider = bank.questions.first { it.type == "slider" }
        // A value exactly at the tolerance edge is right, with a null tol treated as 0; one step
        // past the edge is wrong.
        assertTrue(BlitzScore.sliderCorrect(slider, slider.value!! + (slider.tol ?: 0.0)))
        assertFalse(BlitzScore.sliderCorrect(slider, slider.value!! + (slider.tol ?: 0.0) + slider.step!!))
    }
}
