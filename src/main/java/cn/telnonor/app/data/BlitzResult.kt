/*
 * Holds one answered question's outcome and renders the player's answer as display text.
 */
package cn.telnonor.app.data

/** One answered (or timed-out) question. */
data class BlitzResult(
    val question: BlitzQuestion,
    val choice: Int?,
    val value: Double?,
    val timedOut: Boolean,
    val correct: Boolean,
    val points: Int,
    val bonus: Int,
    val streak: Int,
) {
    /**
     * Timeout takes precedence; a null or out-of-range choice yields an empty string.
     */
    fun yourText(en: Boolean): String = when {
        timedOut -> if (en) "(no answer)" else "（没作答）"
        question.type == "slider" -> "${blitzNumber(value ?: 0.0)} ${question.unitLabel(en)}"
        else -> question.choices(en).getOrElse(choice ?: -1) { "" }
    }
}
