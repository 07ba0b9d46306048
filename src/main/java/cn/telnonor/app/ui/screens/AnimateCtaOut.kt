/*
 * Suspends while the CTA animatable tweens to 0 over 140 ms, or 200 ms with reduced motion,
 * returning when it arrives or the coroutine is cancelled.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCtaOut(
  cta: Animatable<Float, AnimationVector1D>,
  reduceMotion: Boolean,
) {
  cta.animateTo(
    targetValue = 0f,
    animationSpec =
      tween(
        if (reduceMotion) 200 else 140,
        easing = StoryEaseIn,
      ),
  )
}
