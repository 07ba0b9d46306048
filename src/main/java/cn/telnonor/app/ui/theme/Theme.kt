package cn.telnonor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Secondary reuses BbGreen; colour roles not set here keep the lightColorScheme defaults.
 */
private val BbColorScheme = lightColorScheme(
    primary = BbGreen,
    onPrimary = Color.White,
    secondary = BbGreen,
    background = BbBg,
    onBackground = BbInk,
    surface = BbSurface,
    onSurface = BbInk,
    error = BbRed
)

@Composable
fun TelnoNorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = BbColorScheme,
        content = content
    )
}
