/*
 * Suspends for 620 ms and then springs the CTA animatable to 1, so callers launch it separately.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

// 延迟片刻后以弹簧动画显示主 CTA 按钮。
internal suspend fun storyWrongAlertCtaReveal(cta: Animatable<Float, AnimationVector1D>) {
    delay(620)
    cta.animateTo(1f, storySpring(0.42f, 0.74f))
}
