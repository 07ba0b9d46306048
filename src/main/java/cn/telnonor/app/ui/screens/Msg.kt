package cn.telnonor.app.ui.screens

/**
 * Being a data class, two Msg values are equal when both isUser and text match.
 */
data class Msg(val isUser: Boolean, val text: String)
