package cn.telnonor.app.ui.screens

/** 文档里的一个小节：小标题加正文。 */
data class LegalSection(val heading: String, val body: String)
