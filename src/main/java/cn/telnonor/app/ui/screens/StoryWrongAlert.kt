/*
 * Shows a bottom-sheet dialog after a wrong story choice. It explains the choice, its consequence
 * and tip, and ends with an acknowledge button. StoryWrongAlert drives one coroutine keyed on
 * `closing`. That coroutine moves several Animatables and two step counters, and the graphicsLayer
 * blocks and StoryRise wrappers read them to stagger the sheet, art, badge, particles, texts and
 * button. Setting `closing` to true from back press or the button restarts that coroutine, which
 * plays the exit and calls onDismiss once the sheet is hidden. When the system animator scale is
 * zero, a reduced path replaces slides, scales, shake and particles with short fades and snaps.
 */
package cn.telnonor.app.ui.screens

import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Story
import cn.telnonor.app.data.StoryScene
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.rememberSceneImage
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Cubic-bezier ease-out with control points (0,0) and (0.58,1): fast at the start and settling at
 * the end; used for entrances.
 */
internal val StoryEaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * Mirror of the ease-out curve, slow at the start and fast at the end; used for the exit.
 */
internal val StoryEaseIn = CubicBezierEasing(0.42f, 0f, 1f, 1f)

// Stiffness derived from the response period: (2π / response)².
internal fun storySpring(
    response: Float,
    damping: Float,
): SpringSpec<Float> {
    // Worked example: response 0.45 gives omega about 13.96 and stiffness about 195, so a smaller
    // response gives a stiffer, quicker spring. Damping below 1 lets the value overshoot its
    // target.
    val omega = 2f * PI.toFloat() / response
    return spring(
        dampingRatio = damping,
        stiffness = omega.pow(2),
    )
}

/**
 * True only when the global animator duration scale is exactly 0, with 1 as the default if the
 * setting is absent. The value is read once and remembered, so a setting change while this
 * composable is shown is not picked up.
 */
@Composable
internal fun rememberReducedStoryMotion(): Boolean {
    val view = LocalView.current
    return remember {
        Settings.Global.getFloat(
            view.context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/**
 * Fades content in when `visible` turns true, and slides it up `distance` dp unless motion is
 * reduced; fades it back out when `visible` turns false.
 */
@Composable
internal fun StoryRise(
    visible: Boolean,
    reduced: Boolean,
    distance: Float = 12f,
    content: @Composable () -> Unit,
) {
    // Starts at 0, so content is invisible and offset until the first animation runs.
    val progress = remember { Animatable(0f) }
    // Keyed only on `visible`, so each toggle cancels the running animation and heads for the new
    // target from the current value.
    LaunchedEffect(visible) {
        withContext(StoryMotionScale) {
            val target = if (visible) 1f else 0f
            if (reduced) {
                progress.animateTo(target, tween(180))
            } else {
                progress.animateTo(target, storySpring(0.45f, 0.8f))
            }
        }
    }
    // Progress is read inside graphicsLayer, so each animation frame only updates the layer and
    // does not recompose the content.
    Box(
        modifier = Modifier.graphicsLayer {
            if (reduced) {
                alpha = progress.value
            } else {
                alpha = progress.value
                // At progress 0 the content sits `distance` dp lower; with the default 12 and
                // progress 0.5 it is 6 dp lower. Spring overshoot above 1 briefly lifts it above
                // its rest position.
                translationY = (1f - progress.value) * distance.dp.toPx()
            }
        },
    ) { content() }
}

/**
 * Uses the REJECT feedback constant on API 30 and later, and falls back to LONG_PRESS on older
 * devices that lack it.
 */
internal fun haptic(view: View) {
    view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.REJECT
        } else {
            HapticFeedbackConstants.LONG_PRESS
        },
    )
}

/**
 * Renders the wrong-choice sheet in its own edge-to-edge dialog window and dims the host window
 * itself. `onDismiss` is called only after the exit animation finishes.
 */
@Composable
fun StoryWrongAlert(
    story: Story,
    scene: StoryScene,
    sceneId: String,
    choice: Choice,
    onDismiss: () -> Unit,
) {
    val view = LocalView.current
    // The host root view supplies the insets and size for layout and carries the dim overlay,
    // because the dialog has a separate window.
    val anchor = view.rootView
    val systemBars = ViewCompat.getRootWindowInsets(anchor)
        ?.getInsets(WindowInsetsCompat.Type.systemBars())
        ?: Insets.NONE
    // Available height below the status bar. With no root insets, Insets.NONE makes both this and
    // navigationHeight use the full height and zero bottom inset.
    val screenHeight = with(LocalDensity.current) {
        (anchor.height - systemBars.top).toDp()
    }
    val navigationHeight = with(LocalDensity.current) {
        systemBars.bottom.toDp()
    }
    val reducedMotion = rememberReducedStoryMotion()
    // Flipping this to true is the only way to start the exit. The two step counters reveal header
    // rows 1 to 3 and body rows 1 to 4 in order.
    var closing by remember { mutableStateOf(false) }
    var headerStep by remember { mutableIntStateOf(0) }
    var bodyStep by remember { mutableIntStateOf(0) }
    // Every animation value starts at 0 (hidden), and the launched effect below moves it towards
    // 1.
    val dim = remember { Animatable(0f) }
    val sheet = remember { Animatable(0f) }
    val art = remember { Animatable(0f) }
    val badge = remember { Animatable(0f) }
    val cta = remember { Animatable(0f) }
    val errorShake = remember { Animatable(0f) }
    val hatch = remember { Animatable(0f) }
    // Dims the host window behind the dialog through the root view's overlay.
    val dimDrawable = remember {
        // Opaque dark red with alpha forced to 0, so nothing shows until `dim` animates.
        ColorDrawable(0xFF2A0606.toInt()).apply { alpha = 0 }
    }
    // Adds the drawable to the host root overlay and removes it when this leaves composition or
    // the anchor changes, so the dim cannot outlive the alert.
    DisposableEffect(anchor) {
        anchor.overlay.add(dimDrawable)
        onDispose { anchor.overlay.remove(dimDrawable) }
    }
    // Maps dim 0..1 to at most 66% opacity: dim 1 gives 168.3, rounded to 168 of 255, and dim 0.5
    // gives 84. The clamp keeps the value a legal alpha.
    val overlayAlpha = (dim.value * 0.66f * 255)
        .roundToInt()
        .coerceIn(0, 255)
    // Reading dim.value above recomposes on every dim frame, and this pushes the new alpha and the
    // current root size to the drawable after each composition.
    SideEffect {
        dimDrawable.setBounds(0, 0, anchor.width, anchor.height)
        dimDrawable.alpha = overlayAlpha
    }

    // On first composition `closing` is false and the entry runs. Setting it true cancels the
    // entry wherever it is and runs the exit from the current values.
    LaunchedEffect(closing) {
        withContext(StoryMotionScale) {
            if (closing) {
                // Dim fades in a child coroutine while the sheet animation is awaited, so
                // onDismiss fires after the sheet is hidden. withContext still waits for the dim
                // child before it returns.
                launch { dim.animateTo(0f, tween(220, easing = StoryEaseIn)) }
                sheet.animateTo(0f, tween(220, easing = StoryEaseIn))
                onDismiss()
                return@withContext
            }
            // The haptic fires once per entry, before any motion.
            haptic(view)
            launch { dim.animateTo(1f, tween(240, easing = StoryEaseOut)) }
            // The reduced path fades the sheet only and snaps everything else to its end state.
            // errorShake and hatch stay at 0 because the reduced layout never reads them.
            if (reducedMotion) {
                sheet.animateTo(1f, tween(200, easing = StoryEaseOut))
                art.snapTo(1f)
                badge.snapTo(1f)
                cta.snapTo(1f)
                headerStep = 3
                bodyStep = 4
                return@withContext
            }
            // The sheet is awaited before the inner pieces start, so art, badge and text appear
            // only once it has nearly settled.
            sheet.animateTo(1f, storySpring(0.42f, 0.86f))
            // These four run at the same time as the staggered text steps below; the badge spring
            // with damping 0.55 overshoots for a pop.
            launch { art.animateTo(1f, storySpring(0.5f, 0.72f)) }
            launch { errorShake.animateTo(1f, tween(650)) }
            launch { badge.animateTo(1f, storySpring(0.38f, 0.55f)) }
            launch { hatch.animateTo(1f, tween(700, easing = StoryEaseOut)) }
            // Each step waits 80 ms, so the three header rows and four body rows take about 560 ms
            // in all before the button animates.
            for (step in 1..3) {
                delay(80)
                headerStep = step
            }
            for (step in 1..4) {
                delay(80)
                bodyStep = step
            }
            // The button is animated last, after every text step has been set.
            cta.animateTo(1f, storySpring(0.4f, 0.6f))
        }
    }

    // Outside taps are ignored; back press only requests the animated close. Without platform
    // width and decor fitting, the content spans the full window edge to edge.
    Dialog(
        onDismissRequest = { closing = true },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val dialogView = LocalView.current
        // Window tweaks are reapplied after each composition through the dialog window, when the
        // parent view provides one.
        SideEffect {
            (dialogView.parent as? DialogWindowProvider)?.window?.apply {
                // Window dim is off because the host overlay draws the dim. Bottom gravity and
                // transparent, non-contrast system bars let the sheet sit over the navigation
                // area.
                setDimAmount(0f)
                setGravity(Gravity.BOTTOM)
                statusBarColor = AndroidColor.TRANSPARENT
                navigationBarColor = AndroidColor.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    isStatusBarContrastEnforced = false
                    isNavigationBarContrastEnforced = false
                }
            }
        }
        val sheetShape = RoundedCornerShape(30.dp)
        // Caps the area at the height below the status bar and keeps the sheet clear of the
        // navigation bar by padding manually, since the dialog does not fit system windows.
        Box(
            modifier = Modifier
                .heightIn(max = screenHeight)
                .fillMaxSize()
                .padding(bottom = navigationHeight)
                .padding(10.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The sheet is at most 520 dp wide and scrolls vertically inside its clipped rounded
            // shape.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .graphicsLayer {
                        if (reducedMotion) {
                            alpha = sheet.value
                        } else {
                            // At sheet 0 the sheet sits a whole screen height plus 40 dp lower,
                            // fully off screen with its shadow. Spring overshoot above 1 briefly
                            // pushes it slightly above rest.
                            translationY = (1f - sheet.value) *
                                (screenHeight + 40.dp).toPx()
                        }
                    }
                    .shadow(28.dp, sheetShape)
                    .clip(sheetShape)
                    .background(bbSurface)
                    .testTag("story.wrong.alert")
                    .semantics {
                        paneTitle = "这一步有坑".tr
                    }
                    .verticalScroll(rememberScrollState()),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFFE53935),
                                    Color(0xFFA51F1F),
                                ),
                            ),
                        )
                        .padding(horizontal = 18.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A null image switches to the larger badge-only layout in the else branch.
                    val sceneArt = rememberSceneImage(story.id, sceneId)
                    // Decaying horizontal wobble in dp, zero once the shake finishes or under
                    // reduced motion. For example, at progress 0.5, exp(-2.1) is about 0.122 and
                    // the sine term is about -1, giving about -1.2 dp.
                    val shake = if (!reducedMotion && errorShake.value < 1f) {
                        exp(-4.2f * errorShake.value) * 10f *
                            sin(21.99115f * errorShake.value)
                    } else {
                        0f
                    }
                    if (sceneArt != null) {
                        val artShape = RoundedCornerShape(16.dp)
                        Box(
                            modifier = Modifier
                                .padding(top = 10.dp, bottom = 6.dp)
                                .graphicsLayer {
                                    // Spring overshoot can push art.value above 1, so alpha is
                                    // clamped. Reduced motion returns early, leaving only the
                                    // fade.
                                    alpha = art.value.coerceIn(0f, 1f)
                                    if (reducedMotion) return@graphicsLayer
                                    translationY = (1f - art.value) * 36.dp.toPx()
                                    translationX = shake.dp.toPx()
                                    // Grows from 90% to full size as art goes from 0 to 1, and can
                                    // briefly exceed full size while the spring overshoots.
                                    val scale = 0.9f + 0.1f * art.value
                                    scaleX = scale
                                    scaleY = scale
                                },
                        ) {
                            Image(
                                bitmap = sceneArt,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(width = 210.dp, height = 118.dp)
                                    .shadow(12.dp, artShape)
                                    .clip(artShape)
                                    .border(3.dp, Color.White, artShape)
                                    .testTag("story.wrong.art"),
                                contentScale = ContentScale.Crop,
                            )
                            // The badge sits over the image's top-right corner, pushed 16 dp out
                            // on both axes so it overhangs the edge.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(x = 16.dp, y = (-16).dp)
                                    .size(44.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Particles are drawn before the badge, so the badge covers their
                                // origin.
                                if (!reducedMotion) StoryParticles(hatch.value)
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .graphicsLayer {
                                            alpha = badge.value.coerceIn(0f, 1f)
                                            if (reducedMotion) return@graphicsLayer
                                            // Scales from 20% to full and drops in from 28 dp
                                            // above as badge goes from 0 to 1.
                                            val scale = 0.2f + 0.8f * badge.value
                                            scaleX = scale
                                            scaleY = scale
                                            translationY = -(1f - badge.value) * 28.dp.toPx()
                                        }
                                        .shadow(6.dp, CircleShape)
                                        .background(Color(0xFFD32F2F), CircleShape)
                                        .border(3.dp, Color.White, CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = "✕",
                                        color = Color.White,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Black,
                                    )
                                }
                            }
                        }
                    } else {
                        // Without scene art, a larger mark only fades with the badge value and
                        // shakes; it has no scale or drop.
                        Box(
                            modifier = Modifier
                                .size(76.dp)
                                .graphicsLayer {
                                    alpha = badge.value.coerceIn(0f, 1f)
                                    translationX = shake.dp.toPx()
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (!reducedMotion) StoryParticles(hatch.value)
                            Text(
                                text = "✕",
                                color = Color.White,
                                fontSize = 60.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                    // Each header row appears once headerStep reaches its index, so the rows enter
                    // 80 ms apart.
                    StoryRise(
                        visible = headerStep >= 1,
                        reduced = reducedMotion,
                        distance = 10f,
                    ) {
                        Text(
                            text = "这一步有坑".tr,
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                    StoryRise(
                        visible = headerStep >= 2,
                        reduced = reducedMotion,
                        distance = 10f,
                    ) {
                        Text(
                            text = "别灰心，再想想".tr,
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 14.sp,
                        )
                    }
                    StoryRise(
                        visible = headerStep >= 3,
                        reduced = reducedMotion,
                        distance = 10f,
                    ) {
                        Text(
                            text = "${story.title.tr} · ${choice.label.tr}",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Body rows reveal in fixed step order. A missing consequence or tip leaves its
                // step unused, so the next section still waits for its own step.
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    StoryRise(
                        visible = bodyStep >= 1,
                        reduced = reducedMotion,
                    ) {
                        WrongAlertChoiceSection(choice)
                    }
                    choice.consequence?.let { consequence ->
                        StoryRise(
                            visible = bodyStep >= 2,
                            reduced = reducedMotion,
                        ) {
                            WrongAlertNextSection(consequence)
                        }
                    }
                    choice.tip?.let { tip ->
                        StoryRise(
                            visible = bodyStep >= 3,
                            reduced = reducedMotion,
                        ) {
                            WrongAlertWhySection(tip)
                        }
                    }
                    StoryRise(
                        visible = bodyStep >= 4,
                        reduced = reducedMotion,
                    ) {
                        // The best-choices list is the fourth body step and appears just before
                        // the button.
                        BestChoicesContent(scene).Render()
                    }
                    // The button triggers the same animated close as back press, not onDismiss
                    // directly.
                    DuoButton(
                        onClick = { closing = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                alpha = cta.value.coerceIn(0f, 1f)
                                if (reducedMotion) return@graphicsLayer
                                // Starts at 32% width and 86% height, so it widens more than it
                                // grows taller while cta goes to 1.
                                scaleX = 0.32f + 0.68f * cta.value
                                scaleY = 0.86f + 0.14f * cta.value
                            }
                            .testTag("story.wrong.ok"),
                        fill = Color(0xFFD32F2F),
                        edge = Color(0xFF7F1515),
                    ) { Text("知道啦".tr) }
                }
            }
        }
    }
}

/**
 * Draws a 16-piece confetti burst around the badge. It is driven only by `progress`, so the same
 * value always gives the same frame.
 */
@Composable
private fun StoryParticles(progress: Float) {
    Canvas(modifier = Modifier.size(44.dp)) {
        // Nothing is drawn before the hatch animation starts or after it ends, so the burst leaves
        // no residue.
        if (progress <= 0f || progress >= 1f) return@Canvas
        val colors = listOf(Color.White, Color(0xFFFFCDD2), Color(0xFFFFE082))
        // Angles are evenly spaced, with a +0.15 or -0.10 radian offset alternating between even
        // and odd indexes.
        repeat(16) { index ->
            val angle = index / 16f * 2f * PI.toFloat() +
                if (index % 2 == 0) 0.15f else -0.10f
            // `%` binds as tightly as `*`, so this is 44 plus (index*29)%40: index 3 gives 87%40 =
            // 7, so about 51 dp at full progress. Particles travel beyond the 44 dp canvas.
            val radius = (44 + index * 29 % 40).dp.toPx() * progress
            // Base size 4 to 7 dp, with index 3 giving 4 + 9%4 = 5 dp; pieces shrink to half size
            // as progress reaches 1.
            val size = (4 + index * 3 % 4).dp.toPx() * (1f - 0.5f * progress)
            val point = center + Offset(cos(angle) * radius, sin(angle) * radius)
            // Final spin ranges from -100 to 99 degrees per piece (index 3 gives 59) and scales
            // with progress.
            val rotation = (-100 + (index * 53) % 200) * progress
            rotate(rotation, pivot = point) {
                // The rectangle is 1.7 times taller than wide, and the 0.85 offset centres it on
                // the point, which is also the rotation pivot. It fades as progress rises.
                drawRoundRect(
                    color = colors[index % colors.size].copy(alpha = 1f - progress),
                    topLeft = point - Offset(size / 2f, size * 0.85f),
                    size = Size(size, size * 1.7f),
                )
            }
        }
    }
}

/**
 * Titled text block. A transparent background drops the border and inner padding, so the text sits
 * flush; any other background gets a 30% accent border and 12 dp padding.
 */
@Composable
internal fun WrongAlertSection(
    title: String,
    body: String,
    background: Color = Color.Transparent,
    accent: Color = bbInk,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .then(
                if (background != Color.Transparent) {
                    Modifier.border(1.dp, accent.copy(alpha = 0.30f), shape)
                } else {
                    Modifier
                },
            )
            .padding(if (background == Color.Transparent) 0.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Only the title is translated here; the body is shown as given. Heading semantics let
        // screen readers jump between sections.
        Text(
            title.tr,
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        Text(body, fontSize = 15.sp, color = bbInk)
    }
}
