/*
 * Holds one learning topic's display label, icon and two colors.
 */
package cn.telnonor.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class LearnCat(val zh: String, val icon: ImageVector, val tint: Color, val fg: Color)
