/*
 * Runs one play-through of a branching story held in Compose state. gameDetailStart resets all
 * state to the story's start, gameDetailChoose records a pick with its verdict, stats and score,
 * and gameDetailProceed launches ProceedChoice to animate to the next scene or an ending. The
 * picked and swapping states gate the flow: a pick is taken only while none exists and no swap
 * runs, and proceeding needs a pick and no swap. ProceedChoice clears picked while off-screen and
 * clears swapping last. An ending comes from the choice's end key, or from the score on a final
 * scene.
 */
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
import cn.telnonor.app.data.StoryTrapProgress
import cn.telnonor.app.data.StoryVerdict
import cn.telnonor.app.data.verdict
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds every state that one scene switch touches, so the whole switch can run inside a single
 * coroutine.
 */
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
    /**
     * State changes happen only while the scene sits off-screen at -1. Swapping is released after
     * the entry animation, so no choose or proceed can interleave.
     */
    suspend operator fun invoke() {
        // Slide the current scene out, switch content, then slide the new scene in from the other side.
        sceneMotion.animateTo(-1f, tween(if (reduceMotion) 200 else 140))
        pickedState.value = null
        val end = choice.end
        // An end key missing from story.endings falls through to the final-scene and next-scene
        // branches.
        if (end != null && story.endings[end] != null) {
            finish(store, story, endingState, phaseState, story.endings.getValue(end))
        } else if (scene?.isFinal == true) {
            finish(store, story, endingState, phaseState, pickByScore(story, scoreState))
        } else {
            // On a non-final scene, a choice with no usable end and no next leaves sceneId and
            // step unchanged, so the same scene slides back in.
            choice.next?.let {
                sceneIdState.value = it
                stepState.intValue += 1
            }
        }
        scroll.scrollTo(0)
        // Jumping to +1 makes the new scene enter from the side opposite the exit.
        sceneMotion.snapTo(1f)
        sceneMotion.animateTo(
            0f,
            if (reduceMotion) tween(200) else storySpring(0.45f, 0.9f),
        )
        swappingState.value = false
    }
}

/** 开始（或重玩）：所有局内状态回到故事开头，进入 play 阶段。 */
internal fun gameDetailStart(
    story: Story,
    motionScope: CoroutineScope,
    phase: MutableState<String>,
    sceneId: MutableState<String>,
    step: MutableIntState,
    picked: MutableState<Choice?>,
    stats: MutableState<Map<String, Double>?>,
    score: MutableIntState,
    ending: MutableState<Ending?>,
    traps: MutableState<StoryTrapProgress?>,
    showWrongAlert: MutableState<Boolean>,
    scroll: ScrollState,
) {
    sceneId.value = story.start
    // Step counts scenes from 1 and grows by one on each move to a next scene.
    step.intValue = 1
    picked.value = null
    // Stats may start as null; choose treats null as an empty map.
    stats.value = story.stats
    score.intValue = 0
    ending.value = null
    traps.value = StoryTrapProgress()
    showWrongAlert.value = false
    phase.value = "play"
    motionScope.launch { scroll.scrollTo(0) }
}

/** 选择：每幕只能选一次，切换场景时不响应；记下判定、属性变化和得分，选错时打开错题弹窗。 */
internal fun gameDetailChoose(
    scene: StoryScene,
    picked: MutableState<Choice?>,
    swapping: MutableState<Boolean>,
    traps: MutableState<StoryTrapProgress?>,
    showWrongAlert: MutableState<Boolean>,
    stats: MutableState<Map<String, Double>?>,
    score: MutableIntState,
    choice: Choice,
) {
    // This guard blocks a second pick in the same scene and any pick during a transition.
    if (picked.value != null || swapping.value) return
    picked.value = choice
    val verdict = scene.verdict(choice)
    traps.value = (traps.value ?: StoryTrapProgress()).record(verdict)
    // Effects add onto the running stats; a key not tracked yet starts from 0.
    val current = stats.value ?: emptyMap()
    // Example: current {a=2.0} with effects {a=1.5, b=-1.0} gives {a=3.5, b=-1.0}. Keys without
    // effects keep their values.
    stats.value = current + (choice.effects ?: emptyMap()).mapValues { (key, delta) -> (current[key] ?: 0.0) + delta }
    score.intValue += choice.score ?: 0
    // A pick that is not wrong also resets the alert to false.
    showWrongAlert.value = verdict == StoryVerdict.WRONG
}

/** 继续：收起错题弹窗，用已选选项跑一遍 [ProceedChoice]；未选或正在切换时不响应。 */
internal fun gameDetailProceed(
    motionScope: CoroutineScope,
    showWrongAlert: MutableState<Boolean>,
    swapping: MutableState<Boolean>,
    picked: MutableState<Choice?>,
    sceneMotion: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    scene: StoryScene?,
    scroll: ScrollState,
    story: Story,
    store: AppStore,
    ending: MutableState<Ending?>,
    phase: MutableState<String>,
    score: MutableIntState,
    sceneId: MutableState<String>,
    step: MutableIntState,
) {
    val choice = picked.value ?: return
    if (swapping.value) return
    showWrongAlert.value = false
    // Set here and cleared by ProceedChoice once the next scene has slid in.
    swapping.value = true
    val proceed = ProceedChoice(
        sceneMotion, reduceMotion, choice, scene, scroll, picked, story, store,
        ending, phase, score, sceneId, step, swapping,
    )
    // The launch returns at once. The animation runs with StoryMotionScale added to its context.
    motionScope.launch { withContext(StoryMotionScale) { proceed() } }
}

/** 结束：记下结局、切到 done 阶段，并把故事标记为已通关（解锁对应图鉴）。 */
private fun finish(
    store: AppStore,
    story: Story,
    endingState: MutableState<Ending?>,
    phaseState: MutableState<String>,
    ending: Ending,
) {
    endingState.value = ending
    phaseState.value = "done"
    // Reached only from ProceedChoice, after the ending and phase are set.
    store.markGameComplete(story.id)
}

/**
 * The ending with the highest minScore the running score reaches (a missing minScore counts as 0);
 * when none is reached, the one with the lowest minScore.
 */
internal fun pickByScore(story: Story, scoreState: MutableIntState): Ending =
    story.endings.values.filter { (it.minScore ?: 0) <= scoreState.intValue }.maxByOrNull { it.minScore ?: 0 }
        ?: story.endings.values.minBy { it.minScore ?: 0 }
