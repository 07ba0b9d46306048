package cn.telnonor.app.data

import cn.telnonor.app.ui.screens.person

/**
 * One leaderboard row after an answer: [gain] is what the last answer earned, [rise] the places it
 * climbed. "you" and "ghost" are the player and the player's last run; other ids are [BlitzRival]s.
 */
data class BlitzStanding(val id: String, val total: Int, val gain: Int, val rise: Int) {
    val avatar: String get() = person(id).emoji
    val name: String get() = person(id).name
}
