/*
 * Grades a choice against the highest score in its scene, counting a null score as 0.
 */
package cn.telnonor.app.data

/** 按本幕最高分判定所选选项；本幕没有计分选项时返回 null。 */
fun StoryScene.verdict(choice: Choice): StoryVerdict? {
    val max = choices.maxOfOrNull { it.score ?: 0 } ?: 0
    if (max <= 0) return null // 纯过渡幕
    // For example, with scores 3, 1 and 0, the result is BEST, OKAY and WRONG. Ties at the top
    // score are all BEST.
    return when (choice.score ?: 0) {
        0 -> StoryVerdict.WRONG
        max -> StoryVerdict.BEST
        else -> StoryVerdict.OKAY
    }
}

fun StoryScene.bestChoices(): List<Choice> = choices.filter { verdict(it) == StoryVerdict.BEST }
