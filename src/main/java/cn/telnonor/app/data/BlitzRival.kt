/*
 * Models fixed computer opponents whose answers are reproducible: play seeds a BlitzRng with the
 * rival id, question id and round seed, so replaying a round repeats each rival's outcome, and
 * BlitzRound scores every rival in all on each question.
 */
package cn.telnonor.app.data

data class BlitzRival(
    val id: String,
    val name: String,
    val nameEN: String,
    val style: String,
    val styleEN: String,
    val emoji: String,
    val accuracy: Double,
    val speed: Double
) {
    /**
     * The first draw decides correctness (true with probability accuracy); the second shifts speed
     * by up to ±0.15 before clamping to 0.04–0.95 of the limit, e.g. speed 0.60, draw 0.9, limit
     * 10 gives 7.2.
     */
    fun play(question: BlitzQuestion, seed: String): Pair<Boolean, Double> {
        val rng = BlitzRng("$id|${question.id}|$seed")
        val correct = rng.unit() < accuracy
        val elapsed = question.limit * (speed + (rng.unit() - 0.5) * 0.3).coerceIn(0.04, 0.95)
        return correct to elapsed
    }

    companion object {
        val all = listOf(
            BlitzRival(
                id = "xiaoyu",
                name = "小雨",
                nameEN = "Rain",
                style = "学霸型",
                styleEN = "The studier",
                emoji = "📚",
                accuracy = 0.85,
                speed = 0.60
            ),
            BlitzRival(
                id = "xiaolin",
                name = "小林",
                nameEN = "Lin",
                style = "稳健型",
                styleEN = "The steady one",
                emoji = "🧭",
                accuracy = 0.75,
                speed = 0.38
            ),
            BlitzRival(
                id = "ajie",
                name = "阿杰",
                nameEN = "Jay",
                style = "冲动型",
                styleEN = "The impulsive one",
                emoji = "⚡",
                accuracy = 0.55,
                speed = 0.16
            )
        )
    }
}
