/*
 * After 440 ms, fires a haptic on the host view, then runs the badge, particle and shake
 * animations together.
 */
package cn.telnonor.app.ui.screens

import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runWrongAlertSequence(
  shake: Animatable<Float, AnimationVector1D>,
  hostView: View,
  badge: Animatable<Float, AnimationVector1D>,
  particles: Animatable<Float, AnimationVector1D>,
) {
  delay(440)
  haptic(hostView)
  // These are launched in the receiver scope so they run alongside the shake rather than before
  // it.
  launch {
    badge.animateTo(1f, animationSpec = storySpring(response = 0.32f, damping = 0.55f))
  }
  launch {
    particles.animateTo(1f, animationSpec = tween(durationMillis = 750, easing = StoryEaseOut))
  }
  // Returns when the 500 ms shake ends, while the 750 ms particle animation may still be running.
  shake.animateTo(1f, animationSpec = tween(durationMillis = 500, easing = LinearEasing))
}
