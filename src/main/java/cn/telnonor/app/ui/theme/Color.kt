package cn.telnonor.app.ui.theme

import androidx.compose.ui.graphics.Color

val bbBg = Color(0xFFFAF7F0)      // Background
val bbSurface = Color(0xFFFFFDF8) // Card
val bbInk = Color(0xFF1F1F1F)     // Primary text
val bbInk2 = Color(0xFF6F6A60)    // Secondary
val bbLine = Color(0xFFE8E0D2)    // Border

val bbGreen = Color(0xFF3E5F4D)   // Primary action
val bbBlue = Color(0xFFE5EEF7)
val bbRed = Color(0xFFD98272)               // Error

val duoEdge = Color(0xFFE0D7C5)   // Neutral component edge
/**
 * A darker shade of bbGreen, for the edge of green components.
 */
val duoGreenEdge = Color(0xFF2C4537) // Green component edge

/** Deep green for text buttons in dialogs. */
val bbForest = Color(0xFF2E4D3C)
/** Lighter green, the highlight behind white text. */
val bbGreen2 = Color(0xFF5A7F69)
/** Faint ink for placeholders, lighter than bbInk2. */
val bbInk4 = Color(0xFFADA697)
