/*
 * Tweens the dim animatable to 0 over 300 ms after a 60 ms pause, or over 200 ms with no pause
 * when motion is reduced.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateDimOut(
  reduceMotion: Boolean,
  dim: Animatable<Float, AnimationVector1D>,
) {
  // Starts slightly after the CTA unless motion is reduced.
  if (!reduceMotion) {
    // With full motion the dim therefore runs from 60 ms to 360 ms.
    delay(60)
  }
  dim.animateTo(
    targetValue = 0f,
    animationSpec =
      tween(
        if (reduceMotion) 200 else 300,
        easing = StoryEaseOut,
      ),
  )
}
