/*
 * Drives the wrong-answer alert's motion from the shared closing flag. While it is not closing,
 * the entrance starts: either quick reveals of five animatables or seven concurrent staged
 * coroutines. While it is closing, the exit runs before onDismiss is called.
 */
package cn.telnonor.app.ui.screens

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// 未关闭时播放入场动效；关闭时等退场动效结束后调用 onDismiss。
internal suspend fun CoroutineScope.storyWrongAlertDismiss(
    onDismiss: () -> Unit,
    reduceMotion: Boolean,
    dim: Animatable<Float, AnimationVector1D>,
    sheet: Animatable<Float, AnimationVector1D>,
    art: Animatable<Float, AnimationVector1D>,
    badge: Animatable<Float, AnimationVector1D>,
    cta: Animatable<Float, AnimationVector1D>,
    closing: MutableState<Boolean>,
    headerStep: MutableIntState,
    bodyStep: MutableIntState,
    hostView: View,
    shake: Animatable<Float, AnimationVector1D>,
    particles: Animatable<Float, AnimationVector1D>
) {
    if (!closing.value) {
        if (reduceMotion) {
            // Reduced motion sets the header and body straight to their final steps, 3 and 4,
            // instead of stepping through them.
            headerStep.intValue = 3
            bodyStep.intValue = 4
            haptic(hostView)
            listOf(dim, sheet, art, badge, cta).forEach { anim ->
                launch {
                    revealQuick(anim)
                }
            }
        } else {
            // Each launch is a child of the receiver scope, so these run in parallel and this
            // function returns without waiting for them.
            launch {
                revealSlow(dim)
            }
            launch {
                animateSheetIn(sheet)
            }
            launch {
                animateArtIn(art)
            }
            launch {
                runHeaderSteps(headerStep)
            }
            launch {
                runBodySteps(bodyStep)
            }
            launch {
                runWrongAlertSequence(shake, hostView, badge, particles)
            }
            launch {
                storyWrongAlertCtaReveal(cta)
            }
        }
    } else {
        // coroutineScope does not return until the work started inside it, child coroutines
        // included, has completed, so onDismiss runs only after that.
        coroutineScope {
            launchStoryWrongAlertAnimations(cta, reduceMotion, sheet, dim)
        }
        onDismiss()
    }
}
