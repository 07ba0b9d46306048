package cn.telnonor.app.ui.theme

import androidx.compose.ui.graphics.Color

val BbBg = Color(0xFFFAF7F0)      // Background
val BbSurface = Color(0xFFFFFDF8) // Card
val BbInk = Color(0xFF1F1F1F)     // Primary text
val BbInk2 = Color(0xFF6F6A60)    // Secondary
val BbLine = Color(0xFFE8E0D2)    // Border

val BbGreen = Color(0xFF3E5F4D)   // Primary action
val BbBlue = Color(0xFFE5EEF7)
val BbRed = Color(0xFFD98272)               // Error

val DuoEdge = Color(0xFFE0D7C5)   // Neutral component edge
/**
 * A darker shade of BbGreen, for the edge of green components.
 */
val DuoGreenEdge = Color(0xFF2C4537) // Green component edge
