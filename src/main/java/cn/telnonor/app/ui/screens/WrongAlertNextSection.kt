/*
 * Shows the given item, passed through tr, under a fixed heading.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.Composable

import cn.telnonor.app.data.tr

@Composable
internal fun WrongAlertNextSection(
    item: String
) {
    WrongAlertSection(
        title = "接下来会发生什么",
        body = item.tr
    )
}
