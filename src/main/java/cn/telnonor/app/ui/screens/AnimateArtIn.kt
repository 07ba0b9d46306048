/*
 * Waits 200 ms, then springs the art animatable to 1, suspending until that animation finishes.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.delay

internal suspend fun animateArtIn(
  art: Animatable<Float, AnimationVector1D>,
) {
  delay(200)
  art.animateTo(1f, animationSpec = storySpring(response = 0.42f, damping = 0.80f))
}
