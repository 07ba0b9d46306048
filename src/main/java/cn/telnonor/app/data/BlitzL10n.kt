package cn.telnonor.app.data

/**
 * English UI strings for the Money Blitz game, keyed by the exact Chinese
 * string. Only used when the language flag is on English, so Chinese callers
 * keep reading the Chinese text directly.
 */
private val blitzWords: Map<String, String> = mapOf(
    "今日快答" to "Daily Blitz",
    "快答挑战" to "Money Blitz",
    "今 日 快 答" to "DAILY BLITZ",
    "排 行" to "STANDINGS",
    "本 局 对 手" to "YOUR RIVALS",
    "颁 奖 台" to "PODIUM",
    "题 包" to "PACKS",
    "5 道题 · 约 2 分钟" to "5 questions · 2 min",
    "上次的你" to "You, last time",
    "你拿了第一！" to "You came first!",
    "继续答题" to "Keep playing",
    "看结果" to "See results",
    "连续天数" to "Day streak",
    "再来一组" to "Play again",
    "看成绩单" to "See my results",
    "答对" to "Correct",
    "排名" to "Rank",
    "已加入错题本" to "Saved for review",
    "你" to "You",
    "总分" to "Total score",
    "为 什 么" to "WHY",
    "下一题" to "Next question",
    "完成" to "Done",
    "确定" to "Lock it in",
    "对" to "True",
    "错" to "False",
    "幽灵" to "Ghost",
    "还没挑战" to "Not played yet",
    "先看题…" to "Read the question…",
    "全部答对，这一包你已经会了。" to "All correct. You've got this pack.",
    "全部题包" to "All packs",
    "错题重练" to "Review mistakes",
    "错题本是空的，没有要复习的题。" to "Nothing to review. Your mistake list is empty.",
    "退出这一局？" to "Quit this round?",
    "结束" to "Quit",
    "本组成绩会丢失" to "This round's score won't be saved.",
    "错 题 回 顾" to "MISTAKES",
    "答对了" to "Correct",
    "答错了" to "Not quite",
    "最好成绩" to "Best score",
    "时间到" to "Time's up",
    "最高连对" to "Best streak",
    "新纪录" to "New best",
    "首次挑战完成" to "First run done",
    "限时作答，越快分越高；连对有奖励。每道题答完，都会告诉你为什么。" to
        "Answer against the clock: faster means more points, and streaks earn a bonus. After every question you'll see why.",
    "（没作答）" to "(no answer)",
    "你的答案" to "Your answer",
    "正确答案" to "Correct answer",
    "限时抢答，答得越快分越高" to "Beat the clock. Faster answers score more",
)

/**
 * Returns the English rendering of a Money Blitz Chinese key (falling back to
 * the general translation), or the Chinese original in Chinese mode.
 */
val String.blitzTr: String
    get() = if (BBLang.isEN) blitzWords[this] ?: tr else this

@JvmName("blitzTrOf") fun getBlitzTr(text: String): String = text.blitzTr
