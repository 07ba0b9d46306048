package cn.telnonor.app.data

/** Counts judged choices and how many of them were wrong. */
data class StoryTrapProgress(val judged: Int = 0, val mistakes: Int = 0) {
    val dodged: Int get() = judged - mistakes
    fun record(verdict: StoryVerdict?): StoryTrapProgress {
        // A null verdict leaves both counts unchanged, so unjudged choices never count.
        verdict ?: return this
        return copy(judged = judged + 1, mistakes = mistakes + if (verdict == StoryVerdict.WRONG) 1 else 0)
    }
}
