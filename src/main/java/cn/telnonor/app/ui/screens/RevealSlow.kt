/*
 * Same rise to 1 as the quick reveal but over a fixed 300 ms, suspending the caller until it ends
 * or is cancelled.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun revealSlow(value: Animatable<Float, AnimationVector1D>) {
  value.animateTo(
    1f,
    animationSpec = tween(300, easing = StoryEaseOut),
  )
}
