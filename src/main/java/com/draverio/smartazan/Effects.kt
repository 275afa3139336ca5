/*
 * Provides reusable Compose decorations and animated containers for the app's screens. Reveal
 * gives content a one-time fade and upward slide, and Section wraps each of its cards in it.
 * rememberShimmerPhase and rememberPulse return looping floats that callers feed into goldShimmer
 * or into a drawing alpha, as Twinkles does through drawStar. Section and ExpandRow keep an open
 * flag in saveable state keyed by title, and that flag drives both the chevron rotation and the
 * content's expand or collapse. OrnamentDivider and PageHeader are static layouts drawn with the
 * shared gold and navy palette.
 */
package com.draverio.smartazan

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Reveal(index: Int = 0, content: @Composable () -> Unit) {
    // Starts at 0, so the first frame is fully transparent and shifted down. It is remembered, so
    // recomposition does not restart the entrance.
    val progress = remember { Animatable(0f) }
    // Fade/slide in once, staggered by list position (delay capped at 560 ms)
    LaunchedEffect(Unit) {
        // The 420 ms tween runs after the delay. Index 3 waits 210 ms. Index 10 would wait 700 ms
        // but is capped at 560, so every item from index 8 onward starts together.
        progress.animateTo(1f, tween(420, delayMillis = (index * 70).coerceAtMost(560), easing = FastOutSlowInEasing))
    }
    Box(Modifier.graphicsLayer {
        alpha = progress.value
        // The offset is in pixels, not dp. At progress 0 the content sits 36 px low, at 0.5 it
        // sits 18 px low, and at 1 it is in place.
        translationY = (1f - progress.value) * 36f
    }) { content() }
}

/**
 * Draws the children first, then overlays a translucent gold diagonal band whose position comes
 * from phase, expected in 0..1 as rememberShimmerPhase produces.
 */
fun Modifier.goldShimmer(phase: Float): Modifier = drawWithContent {
    drawContent()
    val width = size.width
    // This is x = width * (3 * phase - 1). Phase 0 puts the band one width off the left, 1/3 puts
    // it at the left edge, and 1 puts it two widths right. The band is visible only for roughly
    // the first two-thirds of each cycle, which leaves a pause between sweeps.
    val x = -width + width * phase * 3f
    // With no size given, drawRect covers the whole area. Outside the gradient's start and end the
    // colours clamp to the transparent end stops, so only the band shows.
    drawRect(
        Brush.linearGradient(
            colors = listOf(Color.Transparent, gold.copy(alpha = 0.16f), Color.Transparent),
            start = Offset(x, 0f), end = Offset(x + width * 0.6f, size.height)
        )
    )
}

@Composable
fun rememberShimmerPhase(): Float {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Goes linearly from 0 to 1 over 4200 ms and, with the default restart mode, jumps back to 0.
    // Each shimmer sweep therefore always moves in one direction.
    return transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(4200, easing = LinearEasing)), label = "phase"
    ).value
}

@Composable
fun rememberPulse(periodMs: Int = 1600): Float {
    val transition = rememberInfiniteTransition(label = "pulse")
    // Reverse mode runs 0.4 to 1 and back, so a full cycle takes twice periodMs. The value never
    // drops below 0.4, so pulsing items never vanish completely.
    return transition.animateFloat(
        0.4f, 1f,
        infiniteRepeatable(tween(periodMs, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "p"
    ).value
}

@Composable
fun OrnamentDivider(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxWidth().height(14.dp)) {
        val y = size.height / 2
        val cx = size.width / 2
        // tile is the diamond's half-diagonal and the unit for every gap. At 2x density it is 12
        // px.
        val tile = 6.dp.toPx()
        val fade = Brush.horizontalGradient(
            listOf(Color.Transparent, gold, Color.Transparent)
        )
        // Each line runs from 12% or 88% of the width to two tiles from centre. The horizontal
        // gradient peaks at the middle of the full width, so the lines are brightest near the
        // diamond.
        drawLine(fade, Offset(size.width * 0.12f, y), Offset(cx - tile * 2f, y), 1.5f)
        drawLine(fade, Offset(cx + tile * 2f, y), Offset(size.width * 0.88f, y), 1.5f)
        val diamond = Path().apply {
            moveTo(cx, y - tile); lineTo(cx + tile, y); lineTo(cx, y + tile); lineTo(cx - tile, y); close()
        }
        drawPath(diamond, gold)
        // The dots sit 2.6 tiles out, which is 31.2 px at 2x density. The line stops 24 px out, so
        // a dot partly overlaps the end of its line.
        drawCircle(gold, 2f, Offset(cx - tile * 2.6f, y))
        drawCircle(gold, 2f, Offset(cx + tile * 2.6f, y))
    }
}

@Composable
fun PageHeader(
    title: String,
    arabic: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    showSubtitle: Boolean = false
) {
    Column(
        Modifier.fillMaxWidth().padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Box(
                    Modifier.size(32.dp).background(gold.copy(alpha = 0.14f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(icon, null, modifier = Modifier.size(18.dp), tint = Color(0xFFA8842F))
                }
            }
            Text(
                text = title,
                modifier = Modifier.weight(1f).padding(start = if (icon != null) 10.dp else 0.dp),
                color = navyDeep,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
            Text(arabic, color = Color(0xFFA8842F), fontSize = 18.sp, maxLines = 1)
        }
        // The subtitle shows only when the flag is set and the text is non-null. The 42 dp indent
        // equals the 32 dp icon plus the title's 10 dp padding, so the subtitle aligns under the
        // title.
        if (showSubtitle && subtitle != null) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(
                    start = if (icon != null) 42.dp else 0.dp, top = 2.dp
                ),
                color = Color(0xFF6B7280),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
fun Section(
    title: String,
    index: Int = 0,
    icon: ImageVector? = null,
    summary: String? = null,
    initiallyExpanded: Boolean = true,
    content: @Composable () -> Unit
) {
    // The state is keyed by title and survives configuration changes. A new title discards the
    // saved flag and starts again from initiallyExpanded.
    var open by rememberSaveable(title) { mutableStateOf(initiallyExpanded) }
    // The chevron sits at 0 degrees when collapsed and 180 when open, animating over the same 250
    // ms as the content expansion.
    val turn by animateFloatAsState(
        targetValue = if (open) 180f else 0f, animationSpec = tween(250), label = "chevron"
    )

    Reveal(index = index) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 14.dp)
                .shadow(6.dp, RoundedCornerShape(18.dp))
                .background(card, RoundedCornerShape(18.dp))
                .padding(16.dp)
        ) {
            Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Box(
                        Modifier.size(34.dp).background(gold.copy(alpha = 0.14f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, null, modifier = Modifier.size(17.dp), tint = Color(0xFF7E5E2F))
                    }
                }
                Text(
                    title,
                    modifier = Modifier.weight(1f).padding(start = if (icon != null) 10.dp else 0.dp),
                    color = navy,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 15.sp
                )
                // The summary appears only while the section is collapsed, as a one-line preview.
                // With weight 1.2 and fill false it shrinks to its own width but ellipsizes when
                // space runs short.
                if (!open && summary != null) {
                    Text(
                        summary,
                        modifier = Modifier.weight(1.2f, fill = false).padding(end = 8.dp),
                        color = muted, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
                    )
                }
                Icon(AppIcons.chevron, null, modifier = Modifier.size(20.dp).rotate(turn), tint = muted)
            }
            // On exit the fade is shorter than the shrink, so the content is already invisible
            // before the collapse finishes.
            AnimatedVisibility(
                visible = open,
                enter = expandVertically(tween(250)) + fadeIn(tween(250)),
                exit = shrinkVertically(tween(220)) + fadeOut(tween(150))
            ) { Column(Modifier.padding(top = 10.dp)) { content() } }
        }
    }
}

@Composable
fun ExpandRow(title: String, arabic: String?, summary: String, content: @Composable () -> Unit) {
    // Unlike Section, an ExpandRow always starts collapsed. Its flag is also saveable and keyed by
    // title.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    val turn by animateFloatAsState(
        targetValue = if (open) 180f else 0f, animationSpec = tween(220), label = "row"
    )
    // The cream fill appears only while the row is open, marking which row is expanded.
    Column(
        Modifier.fillMaxWidth().background(
            if (open) cream else Color.Transparent, RoundedCornerShape(12.dp)
        )
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(title, color = navy, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    if (arabic != null)
                        // The two leading spaces separate the Arabic label from the title on the
                        // shared bottom baseline.
                        Text("  $arabic", color = gold, fontSize = 13.sp)
                }
                Text(
                    summary, color = muted, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Icon(AppIcons.chevron, null, modifier = Modifier.size(20.dp).rotate(turn), tint = muted)
        }
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(tween(220)) + fadeIn(tween(220)),
            exit = shrinkVertically(tween(180)) + fadeOut(tween(120))
        ) { Column(Modifier.fillMaxWidth().padding(start = 6.dp, end = 6.dp, bottom = 10.dp)) { content() } }
    }
}

@Composable
fun Twinkles(modifier: Modifier) {
    // Two pulses with different periods keep the stars from flickering in step.
    val a = rememberPulse(periodMs = 1400)
    val b = rememberPulse(periodMs = 2100)
    Canvas(modifier = modifier) {
        drawStar(this, size.width * 0.86f, size.height * 0.22f, 10f, a)
        drawStar(this, size.width * 0.93f, size.height * 0.45f, 6f, b)
        // The third star runs opposite the first. When a is 0.4 its alpha is 0.8, and when a is 1
        // its alpha is 0.2.
        drawStar(this, size.width * 0.78f, size.height * 0.12f, 5f, (1.2f - a).coerceIn(0f, 1f))
    }
}

/**
 * Four quadratic curves, each with its control point at the centre, trace a four-pointed sparkle
 * with concave sides. r is the centre-to-tip distance in pixels.
 */
private fun drawStar(canvas: DrawScope, x: Float, y: Float, r: Float, alpha: Float) {
    val path = Path().apply {
        moveTo(x, y - r)
        quadraticBezierTo(x, y, x + r, y); quadraticBezierTo(x, y, x, y + r)
        quadraticBezierTo(x, y, x - r, y); quadraticBezierTo(x, y, x, y - r)
        close()
    }
    canvas.drawPath(path, gold.copy(alpha = alpha))
}
