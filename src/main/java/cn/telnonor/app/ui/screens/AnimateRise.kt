/*
 * Drives progress to 1 when visible and to 0 otherwise, over 320 ms or 200 ms with reduced motion,
 * using the same easing in both directions.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateRise(
  progress: Animatable<Float, AnimationVector1D>,
  visible: Boolean,
  reduceMotion: Boolean,
) {
  progress.animateTo(
    if (visible) 1f else 0f,
    animationSpec =
      tween(
        if (reduceMotion) 200 else 320,
        easing = StoryEaseOut,
      ),
  )
}
