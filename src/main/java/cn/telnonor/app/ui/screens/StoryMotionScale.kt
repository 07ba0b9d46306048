package cn.telnonor.app.ui.screens

import androidx.compose.ui.MotionDurationScale

/** Motion duration scale fixed at normal speed. */
object StoryMotionScale : MotionDurationScale {
    /**
     * Durations are multiplied by this, so 1f leaves every animation at its specified length.
     */
    override val scaleFactor: Float = 1f
}
