/*
 * Shows the chosen option under a fixed heading: translated in curly quotes in English mode,
 * otherwise the raw label in corner brackets.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.Composable

import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.tr

// 显示用户所选的选项；英文环境下使用翻译文本和英文引号。
@Composable
internal fun WrongAlertChoiceSection(
    choice: Choice
) {
    WrongAlertSection(
        title = "你选的是",
        body = if (BBLang.isEN) "“" + choice.label.tr + "”" else "「" + choice.label + "」"
    )
}
