package cn.telnonor.app.ui.screens

/**
 * Being a data class, two Msg values are equal when both me and text match.
 */
private data class Msg(val me: Boolean, val text: String)
