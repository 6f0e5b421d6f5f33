/*
 * Draws a countdown timer in one of several looks, picked by a string id, from a progress
 * fraction, a main label, an optional subtitle and a run state. TimerFace clamps the fraction and
 * picks the accent colour from the state once, then branches. The flip and water faces lay out
 * their own labels. The disk and sand faces draw only a Canvas emblem and hand it to FaceBox,
 * which stacks the labels underneath. Each face merges its children into one accessibility node
 * described as "$big $sub", and unknown ids go to TimerRing with the clamped fraction.
 */
package com.zenvolix.app.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawText
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Face ids and their picker labels. */
val TIMER_FACES = listOf("ring" to "Ring", "disk" to "Disk", "water" to "Water", "sand" to "Sand", "flip" to "Flip")

/**
 * Draws the timer with one of the [TIMER_FACES] looks; any other id falls back
 * to [TimerRing].
 */
@Composable
fun TimerFace(
    face: String,
    fraction: Float,
    size: Dp,
    big: String,
    sub: String,
    state: RingState,
    modifier: Modifier = Modifier,
    color: Color = Mo.c.coral,
    fullScreen: Boolean = false,
    plannedMin: Double = 25.0,
) {
    val c = Mo.c
    // Clamping keeps bar widths, arc sweeps and fill levels inside their shapes; 1.3 becomes 1 and
    // -0.2 becomes 0.
    val f = fraction.coerceIn(0f, 1f)
    // OVER and DONE override the caller's colour; every other state keeps `color`.
    val hue = when (state) {
        RingState.OVER -> c.amber
        RingState.DONE -> c.green
        else -> color
    }
    // The disk wedge and the sand use this to blend toward the fill colour.
    val idle = state == RingState.IDLE

    when (face) {
        "flip" -> {
            // Split-flap digits over a progress bar.
            val chars = big.toList()
            val digits = chars.count { it != ':' && it != '+' }
            // Each digit card is 0.7 of the digit height wide, each separator about 0.3, and each
            // gap 0.07, so the row fits about 0.95 of `size`; e.g. "25:00" costs 4·0.7 + 0.3 +
            // 4·0.07 = 3.38, giving 0.95/3.38 ≈ 0.28·size (84dp at 300dp), below the 0.4 cap.
            val digit = (min(0.4f, 0.95f / (digits * 0.7f + (chars.size - digits) * 0.3f + (chars.size - 1) * 0.07f)) * size.value).dp
            Column(
                modifier.width(size).semantics(mergeDescendants = true) { contentDescription = "$big $sub" },
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 0.07 spacing is the same gap term counted in the width budget above.
                Row(horizontalArrangement = Arrangement.spacedBy(digit * 0.07f), verticalAlignment = Alignment.CenterVertically) {
                    for (ch in chars) {
                        if (ch == ':' || ch == '+') {
                            // Separators are bare text, not cards.
                            Text(ch.toString(), color = c.faint, fontSize = (digit.value * 0.6f).sp, fontWeight = FontWeight.SemiBold)
                        } else {
                            // The card is 0.7 of the digit height wide, matching the width budget.
                            Box(
                                Modifier
                                    .size(digit * 0.7f, digit)
                                    .shadow(6.dp, RoundedCornerShape(digit * 0.1f))
                                    .clip(RoundedCornerShape(digit * 0.1f))
                                    .background(c.card),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    ch.toString(),
                                    color = c.ink,
                                    fontSize = (digit.value * 0.74f).sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    style = TextStyle(fontFeatureSettings = T.TNUM),
                                )
                                // It comes after the glyph and is centred by the Box, so the line
                                // crosses the middle of the digit.
                                Box(Modifier.fillMaxWidth().height(1.dp).background(c.line)) // flap seam
                            }
                        }
                    }
                }
                // Progress bar under the flaps.
                Box(Modifier.width(size * 0.7f).height(6.dp).clip(CircleShape).background(c.fill)) {
                    // The fill is the track width scaled by f; at f = 0.5 on a 300dp face it is
                    // 105dp of a 210dp track.
                    Box(Modifier.width(size * 0.7f * f).height(6.dp).clip(CircleShape).background(hue))
                }
                // An empty subtitle is left out rather than taking up a blank line.
                if (sub.isNotEmpty()) Text(sub, color = c.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }

        "disk" -> FaceBox(size, big, sub, modifier) {
            // All dial geometry below uses u, a hundredth of the shorter canvas side, so shapes
            // sit in a 0–100 box.
            val digit = size * 0.74f
            Canvas(Modifier.size(digit)) {
                val u = min(this.size.width, this.size.height) / 100f
                // The dial always spans at least an hour; longer plans stretch it to the planned
                // length.
                val sweepMin = if (plannedMin <= 60.0) 60.0 else plannedMin
                // With plannedMin 25 and f 0.5, 12.5 of 60 minutes gives a wedge of about 0.21;
                // with plannedMin 90 and f 0.5, it gives 0.5.
                val usedWedge = minOf(1.0, f * plannedMin / sweepMin).toFloat()
                drawCircle(c.card, 48f * u)
                drawCircle(c.line, 48f * u, style = Stroke(0.6f * u))
                // Angles start at the top, and x uses minus sine, so marks advance
                // counter-clockwise; this matches the negative sweep of the wedge.
                for (i in 0 until 60) {
                    val a = i.toDouble() / 60 * 2 * Math.PI
                    val major = i % 5 == 0
                    val r1 = 46.5f * u
                    val r2 = (if (major) 42.5f else 44.5f) * u
                    val tick = if (major) c.muted else c.line2
                    drawLine(tick,
                        Offset(center.x - sin(a).toFloat() * r1, center.y - cos(a).toFloat() * r1),
                        Offset(center.x - sin(a).toFloat() * r2, center.y - cos(a).toFloat() * r2),
                        strokeWidth = (if (major) 0.9f else 0.5f) * u, cap = StrokeCap.Round)
                }
                // The minute labels go through the platform canvas, so the Compose colour's 0–1
                // channels are scaled to 0–255 ints for Paint.
                val nums = Paint().apply {
                    isAntiAlias = true; textAlign = Paint.Align.CENTER; textSize = 4.4f * u
                    this.color = android.graphics.Color.argb((c.muted.alpha * 255f).roundToInt(), (c.muted.red * 255f).roundToInt(), (c.muted.green * 255f).roundToInt(), (c.muted.blue * 255f).roundToInt())
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
                for (i in 0 until 12) {
                    val a = i.toDouble() / 12 * 2 * Math.PI
                    // Labels are i·sweepMin/12, rounded: 0, 5 … 55 on an hour dial, and 0, 8, 15 …
                    // on a 90-minute dial. The 1.6u drop nudges the baseline so the text sits on
                    // its ring.
                    drawContext.canvas.nativeCanvas.drawText((i * sweepMin / 12.0).roundToInt().toString(),
                        center.x - sin(a).toFloat() * 38.5f * u, center.y - cos(a).toFloat() * 38.5f * u + 1.6f * u, nums)
                }
                val r = 33f * u
                // When idle, the wedge is halfway between the accent and an opaque fill colour.
                val wedge = if (idle) lerp(hue, c.fill.copy(alpha = 1f), 0.5f) else hue
                // Near-zero wedges are skipped. The arc starts at the top (-90°) and is drawn as a
                // pie slice from the centre.
                if (usedWedge > 0.002f) drawArc(wedge, -90f, -360f * usedWedge, true,
                    Offset(center.x - r, center.y - r), Size(2 * r, 2 * r))
                // The hub covers the point of the wedge.
                drawCircle(c.card, 5.5f * u)
                drawCircle(c.line2, 5.5f * u, style = Stroke(0.6f * u))
            }
        }

        "water" -> {
            // Water inside a ring; the level rises with the fraction.
            val shift by rememberInfiniteTransition(label = "wave").animateFloat(
                0f, 1f, infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart), label = "shift")
            Box(modifier.size(size).semantics(mergeDescendants = true) { contentDescription = "$big $sub" }, contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(size)) {
                    val u = min(this.size.width, this.size.height) / 100f
                    // Y grows downward, so f = 0 puts the surface at 94u near the bottom, f = 0.5
                    // at 50u and f = 1 at 6u.
                    val level = (6f + (1f - f) * 88f) * u
                    drawCircle(c.line2, 47f * u, style = Stroke(u))
                    // The water is clipped to a circle of radius 44u, inside the 47u outline.
                    val clip = Path().apply { addOval(androidx.compose.ui.geometry.Rect(center, 44f * u)) }
                    clipPath(clip) {
                        drawRect(lerp(c.card, hue, 0.07f))
                        // There are two wave layers, each with an amplitude, an alpha and a phase
                        // offset, the second shifted half a wavelength.
                        for ((amp, alpha, offset) in listOf(Triple(2.6f, 0.55f, 0f), Triple(1.8f, 1.0f, 0.5f))) {
                            val wave = Path()
                            val L = 50f * u
                            // The phase runs 0→1 every 4s, so start stays between -2L and -L and
                            // the curve always begins off the left edge. One full cycle moves the
                            // wave exactly one wavelength, so the restart is seamless.
                            val start = -2 * L + ((shift + offset) % 1f) * L
                            var x = start
                            wave.moveTo(x, level)
                            // Each pass adds one crest and one trough over L (half the width)
                            // until the path runs past the right edge.
                            while (x < this.size.width + L) {
                                wave.quadraticTo(x + L / 4, level - amp * u, x + L / 2, level)
                                wave.quadraticTo(x + 3 * L / 4, level + amp * u, x + L, level)
                                x += L
                            }
                            // Closing the path along the bottom fills everything below the
                            // surface.
                            wave.lineTo(x, this.size.height); wave.lineTo(start, this.size.height); wave.close()
                            drawPath(wave, hue.copy(alpha = alpha))
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // The limits follow the water line: at f 0.53 the surface reaches about 47u,
                    // near the big label; at f 0.36 it reaches about 62u, where the subtitle sits.
                    Text(big, color = if (f > 0.53f) Color.White else c.ink, fontSize = (size.value * 0.20f).sp,
                        fontWeight = FontWeight.Bold, style = TextStyle(fontFeatureSettings = T.TNUM))
                    if (sub.isNotEmpty()) Text(sub, color = if (f > 0.36f) Color.White.copy(alpha = 0.9f) else c.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        "sand" -> FaceBox(size, big, sub, modifier, digitsBelow = true) {
            // Hourglass outline; the sand in both bulbs follows the fraction.
            Canvas(Modifier.size(size * 0.49f, size * 0.74f)) {
                // The canvas is 0.49/0.74 ≈ 0.66 of its height wide, so x runs 0–66u and the glass
                // is mirrored about x = 33.
                val u = this.size.height / 100f
                fun gx(v: Float) = v * u
                // The outline runs from a 13–53 rim at y 9, narrows to a 31.4–34.6 neck at y 50,
                // and widens to a base at y 91.
                val path = Path().apply {
                    moveTo(gx(13f), gx(9f))
                    lineTo(gx(53f), gx(9f))
                    cubicTo(gx(53f), gx(31f), gx(36f), gx(42f), gx(34.6f), gx(50f))
                    cubicTo(gx(36f), gx(58f), gx(53f), gx(69f), gx(53f), gx(91f))
                    lineTo(gx(13f), gx(91f))
                    cubicTo(gx(13f), gx(69f), gx(30f), gx(58f), gx(31.4f), gx(50f))
                    cubicTo(gx(30f), gx(42f), gx(13f), gx(31f), gx(13f), gx(9f))
                    close()
                }
                drawPath(path, c.ink.copy(alpha = 0.04f))
                val stroke = 0.8f * u
                drawPath(path, c.line2, style = Stroke(stroke))
                val sand = if (idle) lerp(hue, c.fill.copy(alpha = 1f), 0.45f) else hue
                // f is the sand left on top. At f = 1 the top surface is at 12.5 and the pile at
                // 90 (bottom empty); at f = 0 they are at 48.5 and 60.
                val topY = 48.5f - f * 36f
                val pileY = 90f - (1f - f) * 30f
                // Both fills are drawn as wide rectangles and cut to the glass shape by the clip.
                clipPath(path) {
                    // The f thresholds skip slivers too thin to read.
                    if (f > 0.003f) {
                        val top = Path().apply {
                            moveTo(0f, gx(topY))
                            // The control point 2.5 below dips the top surface in the middle.
                            quadraticTo(gx(33f), gx(topY + 2.5f), gx(66f), gx(topY))
                            lineTo(gx(66f), gx(50f)); lineTo(0f, gx(50f)); close()
                        }
                        drawPath(top, sand)
                    }
                    if (f < 0.997f) {
                        val bottom = Path().apply {
                            moveTo(0f, gx(4f + pileY))
                            // The control point 5 above the edges (which sit 4 below pileY) makes
                            // the pile a mound peaking at the centre.
                            quadraticTo(gx(33f), gx(pileY - 5f), gx(66f), gx(4f + pileY))
                            lineTo(gx(66f), gx(100f)); lineTo(0f, gx(100f)); close()
                        }
                        drawPath(bottom, sand)
                    }
                    // Falling stream while running.
                    if (state == RingState.RUNNING && f > 0.003f) {
                        // The stream runs from the neck down to the pile top only while running
                        // with sand left.
                        drawLine(sand, Offset(gx(33f), gx(49f)), Offset(gx(33f), gx(pileY)), strokeWidth = stroke)
                    }
                }
                // The top and bottom caps span x 7–59, a little wider than the 13–53 glass.
                val cap = lerp(c.ink2, hue, 0.4f).copy(alpha = 0.85f)
                drawRoundRect(cap, Offset(gx(7f), gx(3f)), Size(gx(52f), gx(6f)), CornerRadius(gx(3f), gx(3f)))
                drawRoundRect(cap, Offset(gx(7f), gx(91f)), Size(gx(52f), gx(6f)), CornerRadius(gx(3f), gx(3f)))
            }
        }

        else -> TimerRing(f, size, big, sub, state, modifier, color, fullScreen)
    }
}

/** A centred emblem with the digits stacked under it. */
@Composable
private fun FaceBox(size: Dp, big: String, sub: String, modifier: Modifier, digitsBelow: Boolean = true, art: @Composable () -> Unit) {
    val c = Mo.c
    Column(
        modifier.semantics(mergeDescendants = true) { contentDescription = "$big $sub" },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The emblem is centred above the text column.
        Box(contentAlignment = Alignment.Center) { art() }
        if (digitsBelow) Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The digit text is 0.15 of size, smaller than the 0.20 used by the water face.
            Text(big, color = c.ink, fontSize = (size.value * 0.15f).sp, fontWeight = FontWeight.Bold,
                style = TextStyle(fontFeatureSettings = T.TNUM))
            if (sub.isNotEmpty()) Text(sub, color = c.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
