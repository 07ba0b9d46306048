/*
 * Springs the sheet animatable to 1 at once, with no lead-in delay, suspending until it finishes.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateSheetIn(
  sheet: Animatable<Float, AnimationVector1D>,
) {
  sheet.animateTo(1f, animationSpec = storySpring(response = 0.50f, damping = 0.88f))
}
