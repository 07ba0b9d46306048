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

// Lower-case names the screens use for the same colours (own JVM getter names: getBbBg etc. are taken).
@get:JvmName("bbBg") val bbBg = BbBg
@get:JvmName("bbSurface") val bbSurface = BbSurface
@get:JvmName("bbInk") val bbInk = BbInk
@get:JvmName("bbInk2") val bbInk2 = BbInk2
@get:JvmName("bbLine") val bbLine = BbLine
@get:JvmName("bbGreen") val bbGreen = BbGreen
@get:JvmName("bbBlue") val bbBlue = BbBlue
@get:JvmName("bbRed") val bbRed = BbRed
@get:JvmName("duoEdge") val duoEdge = DuoEdge
@get:JvmName("duoGreenEdge") val duoGreenEdge = DuoGreenEdge

/** Deep green for text buttons in dialogs. */
val bbForest = Color(0xFF2E4D3C)
/** Lighter green, the highlight behind white text. */
val bbGreen2 = Color(0xFF5A7F69)
/** Faint ink for placeholders, lighter than bbInk2. */
val bbInk4 = Color(0xFFADA697)
