package cn.telnonor.app.data

import kotlin.math.abs
import kotlin.math.floor

/**
 * Correct answers earn 500 to 1000 by speed, streaks add a bonus, sliders pass within tolerance.
 */
object BlitzScore {
    fun points(correct: Boolean, elapsed: Double, limit: Double): Int {
        if (!correct || limit <= 0.0) return 0
        if (elapsed < 0.5) return 1000
        val bounded = elapsed.coerceIn(0.0, limit)
        // Linear from 1000 down to 500 at the limit; elapsed 5 of 10 gives 750.
        return floor((1.0 - bounded / limit / 2.0) * 1000).toInt()
    }

    /**
     * Streak 1 gives 0, 2 gives 100, capped at 500 from 6 on.
     */
    fun streakBonus(streak: Int): Int = ((streak - 1).coerceAtLeast(0) * 100).coerceAtMost(500)

    fun sliderCorrect(q: BlitzQuestion, value: Double): Boolean =
        abs(value - (q.value ?: 0.0)) <= (q.tol ?: 0.0) + 1e-9
}
