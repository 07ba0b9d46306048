package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Ending
import cn.telnonor.app.data.Story
import cn.telnonor.app.data.StoryScene

private class ProceedChoice(
    private val sceneMotion: Animatable<Float, AnimationVector1D>,
    private val reduceMotion: Boolean,
    private val choice: Choice,
    private val scene: StoryScene?,
    private val scroll: ScrollState,
    private val pickedState: MutableState<Choice?>,
    private val story: Story,
    private val store: AppStore,
    private val endingState: MutableState<Ending?>,
    private val phaseState: MutableState<String>,
    private val scoreState: MutableIntState,
    private val sceneIdState: MutableState<String>,
    private val stepState: MutableIntState,
    private val swappingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Slide the current scene out, switch content, then slide the new scene in from the other side.
        sceneMotion.animateTo(-1f, tween(if (reduceMotion) 200 else 140))
        pickedState.value = null
        val end = choice.end
        // An end id counts only if story.endings has it; an unknown id falls through to the
        // final-scene and next-scene checks.
        if (end != null && story.endings[end] != null) {
            finish(store, story, endingState, phaseState, story.endings.getValue(end))
        } else if (scene?.isFinal == true) {
            // A final scene with no resolvable end takes its ending from the running score.
            finish(store, story, endingState, phaseState, pickByScore(story, scoreState))
        } else {
            // With no next id and no ending, the same scene slides back in and the step count
            // stays unchanged.
            choice.next?.let {
                sceneIdState.value = it
                stepState.intValue += 1
            }
        }
        // Scroll resets while the scene is off screen, before it snaps to the entering side.
        scroll.scrollTo(0)
        sceneMotion.snapTo(1f)
        sceneMotion.animateTo(
            0f,
            if (reduceMotion) tween(200) else storySpring(0.45f, 0.9f as Float),
        )
        // Cleared only after the enter animation finishes, so the flag spans the whole transition.
        swappingState.value = false
    }
}
