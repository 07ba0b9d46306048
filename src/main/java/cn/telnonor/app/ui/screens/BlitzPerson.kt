package cn.telnonor.app.ui.screens

/** A blitz participant with a name, an emoji and a style. */
internal data class BlitzPerson(val name: String, val emoji: String, val style: String)
