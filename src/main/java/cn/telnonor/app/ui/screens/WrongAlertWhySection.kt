/*
 * Shows the given item, passed through tr, under a fixed heading, with an explicit light red
 * background and a dark red accent.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.telnonor.app.data.tr

@Composable
internal fun WrongAlertWhySection(
    item: String
) {
    WrongAlertSection(
        title = "为什么要小心",
        body = item.tr,
        background = Color(0xFFFFEBEE),
        accent = Color(0xFFA51F1F)
    )
}
