package cn.telnonor.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class, so slides compare by value across all five fields.
 */
internal data class OBSlide(
    val icon: ImageVector,
    /** Tint of the circle behind the icon. */
    val tint: Color,
    /** Icon foreground color, paired with [tint]. */
    val fg: Color,
    val title: String,
    val body: String
)
