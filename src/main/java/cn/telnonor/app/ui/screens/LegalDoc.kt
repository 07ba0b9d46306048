package cn.telnonor.app.ui.screens

/** 一份法律文档：标题 + 更新日期 + 导语 + 若干有标题的段落。 */
data class LegalDoc(
    val title: String,
    // Display text shown after the "最近更新" label and never parsed, so any wording is accepted.
    val updated: String,
    val intro: String,
    val sections: List<LegalSection>,
)
