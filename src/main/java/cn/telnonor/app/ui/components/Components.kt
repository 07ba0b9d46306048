/*
 * Shared Compose styling helpers: modifiers that draw a raised button with a darker bottom strip,
 * a bordered card surface and a press-to-shrink click effect, plus a DuoButton that combines
 * clipping, that drawing and a click handler. It also maps difficulty labels to badge colors,
 * turns double-asterisk markers into bold spans, and loads scene pictures from assets by a file
 * name built from story and scene ids. Decoded bitmaps and the press interaction source are
 * remembered across recompositions.
 */
package cn.telnonor.app.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbSurface
import cn.telnonor.app.ui.theme.duoGreenEdge

/** 立体按钮（多邻国风）：先画整块底部厚边，再画高度减去 4dp 的填充层 */
fun Modifier.duo(fill: Color, edge: Color, radius: Dp = 16.dp): Modifier = drawBehind {
    // Pixels are computed inside the draw scope so the current density applies; both layers share
    // one radius, so the edge color shows only below the fill.
    val r = CornerRadius(radius.toPx(), radius.toPx())
    drawRoundRect(color = edge, cornerRadius = r)                 // 底部厚边
    // Fill height is the box height minus 4dp, clamped at 0: a 48dp button gets a 44dp fill and a
    // 4dp edge strip, and a box shorter than 4dp shows only the edge.
    drawRoundRect(color = fill, size = Size(size.width, (size.height - 4.dp.toPx()).coerceAtLeast(0f)), cornerRadius = r)
}

fun Modifier.duoPrimary(radius: Dp = 16.dp) = duo(bbGreen, duoGreenEdge, radius)

fun Modifier.bbCard(radius: Dp = 12.dp): Modifier =
    this.clip(RoundedCornerShape(radius)).background(bbSurface).border(1.dp, bbLine, RoundedCornerShape(radius))

/** 按下时轻微缩小的点击效果（无水波纹） */
fun Modifier.bbPress(onClick: () -> Unit): Modifier = composed {
    // composed gives each use site its own source, and remember keeps it across recompositions so
    // the pressed state is not lost.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Scale animates between 1 and 0.96; graphicsLayer scales only the drawing, so layout size and
    // neighbours stay put.
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "bbPress")
    // indication = null removes the ripple, while the same source still reports presses to the
    // scale animation.
    graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

/** 多邻国风立体按钮 */
@Composable
fun DuoButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fill: Color = bbGreen,
    edge: Color = duoGreenEdge,
    radius: Dp = 16.dp,
    enabled: Boolean = true,
    padding: PaddingValues = PaddingValues(vertical = 14.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // Clip comes before the drawing and the click, so both are rounded; padding comes last, so the
    // background and touch area cover the whole box including the padding.
    Box(
        modifier
            .clip(RoundedCornerShape(radius))
            .duo(fill, edge, radius)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        // Content is centered in the full box, including the 4dp edge strip.
        content()
    }
}

/** 难度对应的背景色与文字色 */
fun levelColors(level: String?): Pair<Color, Color> = when (level) {
    "简单" -> Color(0xFFE4EFE7) to Color(0xFF35583F)
    "重要" -> Color(0xFFFFF4DF) to Color(0xFF7A4E1E)
    else -> Color(0xFFE5EEF7) to Color(0xFF355A78)
}

/** 难度徽章 */
@Composable
fun LevelBadge(level: String) {
    // Any label other than the two listed gets the third color pair.
    val (bg, fg) = levelColors(level)
    Text(
        level.tr,
        Modifier
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        fontSize = 11.sp
    )
}

/** 把 **粗体** 转成富文本 */
fun markdownToAnnotated(s: String): AnnotatedString = buildAnnotatedString {
    // The non-greedy group makes "**a** and **b**" give two bold runs; "****" does not match
    // because at least one character is required, and an unpaired ** stays as literal text.
    val re = Regex("\\*\\*(.+?)\\*\\*")
    var last = 0
    for (m in re.findAll(s)) {
        // range.last is inclusive, which is why the cursor is then set to last + 1.
        if (m.range.first > last) append(s.substring(last, m.range.first))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
        last = m.range.last + 1
    }
    // Appends trailing plain text; an empty input yields an empty string.
    if (last < s.length) append(s.substring(last))
}

/**
 * 场景图文件名：storyId 中的连字符换成下划线，sceneId 原样保留，
 * 如 story-1、SCN-1-2 → scene_story_1_SCN-1-2
 */
fun sceneAssetName(storyId: String, sceneId: String): String =
    "scene_${storyId.replace("-", "_")}_${sceneId}"

/** 从 assets 解码图片；读取或解码失败时返回 null */
@Composable
fun rememberAssetImage(path: String): ImageBitmap? {
    val ctx = LocalContext.current
    // Keyed only on path, so a new path triggers a fresh decode.
    return remember(path) {
        runCatching {
            // runCatching turns a missing asset or read error into null, decodeStream can itself
            // return null, and use closes the stream either way.
            ctx.assets.open(path).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    }
}

/** 场景大图：assets/scenes/<sceneAssetName>.jpg */
@Composable
fun rememberSceneImage(storyId: String, sceneId: String): ImageBitmap? =
    rememberAssetImage("scenes/${sceneAssetName(storyId, sceneId)}.jpg")

/**
 * Same 1dp line color as the bbCard border.
 */
fun cardBorder(): BorderStroke = BorderStroke(1.dp, bbLine)
