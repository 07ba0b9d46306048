/*
 * Wraps content in MaterialTheme with the app's light colour scheme, so Material3 components
 * inside use the bb palette.
 */
package cn.telnonor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Secondary reuses bbGreen; colour roles not set here keep the lightColorScheme defaults.
 */
private val BbColorScheme = lightColorScheme(
    primary = bbGreen,
    onPrimary = Color.White,
    secondary = bbGreen,
    background = bbBg,
    onBackground = bbInk,
    surface = bbSurface,
    onSurface = bbInk,
    error = bbRed
)

@Composable
fun TelnoNorTheme(content: @Composable () -> Unit) {
    // Only colorScheme is overridden here, so typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = BbColorScheme,
        content = content
    )
}
