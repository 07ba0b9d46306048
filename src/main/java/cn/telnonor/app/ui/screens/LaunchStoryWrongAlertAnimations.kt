/*
 * Runs the CTA, sheet and dim exits as three concurrent coroutines in the receiver scope, so they
 * overlap; with full motion they end at 140, 320 and 360 ms, with reduced motion all at 200 ms.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchStoryWrongAlertAnimations(
  cta: Animatable<Float, AnimationVector1D>,
  reduceMotion: Boolean,
  sheet: Animatable<Float, AnimationVector1D>,
  dim: Animatable<Float, AnimationVector1D>,
): Job = run {
  launch { animateCtaOut(cta, reduceMotion) }
  launch { animateSheetOut(reduceMotion, sheet) }
  // As the last expression of run, this launch's Job, the dim exit alone, is what the function
  // returns.
  launch { animateDimOut(reduceMotion, dim) }
}
