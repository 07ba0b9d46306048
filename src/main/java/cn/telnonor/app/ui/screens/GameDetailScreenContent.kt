/*
 * Renders the story screen body as one scrolling column whose content is picked by the phase
 * string: "intro", "play" or "done", with any other value leaving the column empty. The class
 * holds the screen's shared state holders and passes them to gameDetailStart, gameDetailChoose and
 * gameDetailProceed from the views' callbacks. Because invoke reads those holders' values while
 * composing, changes made by the callbacks recompose this body with the new phase, scene id, step
 * or choice. Starting is wired from both the intro and done views, so a replay goes through the
 * same call as the first run.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Ending
import cn.telnonor.app.data.Story
import cn.telnonor.app.data.StoryScene
import cn.telnonor.app.data.StoryTrapProgress
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Every field is fixed at construction; the mutable holders are shared, not copied, so updates
 * made by the game functions are seen here on the next recomposition.
 */
internal class GameDetailScreenContent(
    private val scroll: ScrollState,
    private val story: Story,
    private val sceneCount: Int,
    private val store: AppStore,
    private val motionScope: CoroutineScope,
    private val scene: StoryScene?,
    private val phase: MutableState<String>,
    private val sceneId: MutableState<String>,
    private val step: MutableIntState,
    private val picked: MutableState<Choice?>,
    private val stats: MutableState<Map<String, Double>?>,
    private val score: MutableIntState,
    private val ending: MutableState<Ending?>,
    private val traps: MutableState<StoryTrapProgress?>,
    private val showWrongAlert: MutableState<Boolean>,
    private val sceneMotion: Animatable<Float, AnimationVector1D>,
    private val reduceMotion: Boolean,
    private val swapping: MutableState<Boolean>,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scroll)
                .testTag("story.scroll"),
        ) {
            when (phase.value) {
                "intro" -> {
                    // Completion is read from the store each time the intro phase composes and is
                    // passed to IntroView.
                    val complete: Boolean = store.isGameDone(story.id)
                    IntroView(
                        story,
                        sceneCount,
                        complete,
                        {
                            // Receives every per-run holder, including score, ending, traps and
                            // the wrong-answer alert flag.
                            gameDetailStart(
                                story,
                                motionScope,
                                phase,
                                sceneId,
                                step,
                                picked,
                                stats,
                                score,
                                ending,
                                traps,
                                showWrongAlert,
                                scroll,
                            )
                        },
                    )
                }

                "play" -> {
                    // In the play phase a null scene renders nothing rather than failing.
                    if (scene != null) {
                        Column(
                            // Fade the scene with the transition progress; slide and shrink it unless motion is reduced
                            Modifier.graphicsLayer {
                                // Opacity drops with the distance of the progress from zero,
                                // whichever its sign: 0 gives fully opaque, 0.25 or -0.25 gives
                                // 0.75, and 1 or -1 gives fully transparent.
                                alpha = 1 - abs(sceneMotion.value)
                                if (!reduceMotion) {
                                    // Only positive progress moves the scene down; for example 0.5
                                    // shifts it by 22dp converted to pixels, while negative values
                                    // give no shift.
                                    translationY = max(0.0f, sceneMotion.value)
                                        .times(44.dp.toPx())
                                    // Only negative progress shrinks the scene, by up to 5
                                    // percent: -1 gives 0.95, -0.4 gives 0.98, and any positive
                                    // value keeps scale 1.
                                    val scale = 1 + min(
                                        0.0f,
                                        sceneMotion.value,
                                    ) * 0.05f
                                    scaleX = scale
                                    scaleY = scale
                                }
                            },
                        ) {
                            // Keying on the scene id makes Compose discard PlayView's remembered
                            // state whenever the scene id changes, so no state carries over from
                            // the previous scene.
                            key(sceneId.value) {
                                // The first lambda handles a picked choice and the second handles
                                // moving on; both act on the scene captured in this composition.
                                PlayView(
                                    story,
                                    scene,
                                    sceneId.value,
                                    step.intValue,
                                    sceneCount,
                                    stats.value,
                                    picked.value,
                                    showWrongAlert.value,
                                    reduceMotion,
                                    { choice: Choice ->
                                        gameDetailChoose(
                                            scene,
                                            picked,
                                            swapping,
                                            traps,
                                            showWrongAlert,
                                            stats,
                                            score,
                                            choice,
                                        )
                                    },
                                    {
                                        // Along with the scene counters, this call gets the
                                        // transition animatable, the reduce-motion flag, the
                                        // store, the ending holder and the phase holder.
                                        gameDetailProceed(
                                            motionScope,
                                            showWrongAlert,
                                            swapping,
                                            picked,
                                            sceneMotion,
                                            reduceMotion,
                                            scene,
                                            scroll,
                                            story,
                                            store,
                                            ending,
                                            phase,
                                            score,
                                            sceneId,
                                            step,
                                        )
                                    },
                                )
                            }
                        }
                    }
                }

                "done" -> {
                    // Copying into a local lets the null check smart-cast the value; with no
                    // ending set, the done phase shows nothing.
                    val endingValue: Ending? = ending.value
                    if (endingValue != null) {
                        DoneView(
                            store,
                            endingValue,
                            traps.value,
                            {
                                // Replay from the done view uses the same start call as the intro,
                                // so both share one reset path.
                                gameDetailStart(
                                    story,
                                    motionScope,
                                    phase,
                                    sceneId,
                                    step,
                                    picked,
                                    stats,
                                    score,
                                    ending,
                                    traps,
                                    showWrongAlert,
                                    scroll,
                                )
                            },
                            { nav.popBackStack() },
                        )
                    }
                }
            }
        }
    }
}
