/*
 * Tweens the sheet animatable to 0 over 260 ms after a 60 ms pause, or over 200 ms with no pause
 * when motion is reduced.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateSheetOut(
  reduceMotion: Boolean,
  sheet: Animatable<Float, AnimationVector1D>,
) {
  // Starts slightly after the CTA unless motion is reduced.
  if (!reduceMotion) {
    // With full motion the sheet therefore runs from 60 ms to 320 ms.
    delay(60)
  }
  sheet.animateTo(
    targetValue = 0f,
    animationSpec =
      tween(
        if (reduceMotion) 200 else 260,
        easing = StoryEaseIn,
      ),
  )
}
