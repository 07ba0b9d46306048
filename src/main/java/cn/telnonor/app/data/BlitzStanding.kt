package cn.telnonor.app.data

/**
 * One leaderboard row after an answer: [gain] is what the last answer earned, [rise] the places it
 * climbed. "you" and "ghost" are the player and the player's last run; other ids are [BlitzRival]s.
 */
data class BlitzStanding(val id: String, val total: Int, val gain: Int, val rise: Int) {
    val score: Int get() = total
    private val rival: BlitzRival? get() = BlitzRival.all.firstOrNull { it.id == id }
    val avatar: String get() = rival?.emoji ?: if (id == "ghost") "👻" else "🙂"
    val name: String
        get() = rival?.let { if (BBLang.isEN) it.nameEN else it.name } ?: (if (id == "ghost") "上次的你" else "你").blitzTr
}
