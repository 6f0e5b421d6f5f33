/*
 * Draws an animated tomato mascot on a Compose Canvas. MoFace decides whether to animate, keeps
 * one phase value that loops from 0 to 2π, and scales the canvas so a 120-unit sheet fills its
 * smaller side. It then draws a ground shadow and hands the figure to drawMo, shifted by a
 * vertical bob. drawMo branches on mood for arms, eyes, mouth and extras, drawing through ellipse
 * and stroke, which reuse Paths cached by p. Call order matters, because each shape paints over
 * the ones drawn before it.
 */
package com.zenvolix.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sin

private val BODY = Color(0xFFF06B5B)
private val SHADE = Color(0xFFD9503F)
private val LEAF = Color(0xFF4FAE6A)
private val LEAF_DARK = Color(0xFF3A8F53)
private val INK = Color(0xFF2B1B19)
private val MOUTH = Color(0xFF7C2A22)
private val TONGUE = Color(0xFFFF8E7F)
private val CHEEK = Color(0xFFFF8FA0)

// Path data is parsed once and cached by its string.
private val pathCache = HashMap<String, Path>()
/**
 * The whole path string is the cache key, so identical strings share one parsed Path. The map has
 * no eviction and grows only with the path literals passed in below.
 */
private fun p(d: String): Path = pathCache.getOrPut(d) { PathParser().parsePathString(d).toPath() }

/**
 * The living Mo face, drawn procedurally on a 120-unit sheet: body, sticker eyes, leaf crown,
 * mouth variant by mood, contact shadow. The idle loop — gentle float, plus the arm wave for
 * [MoMood.WAVE] — only runs when [float] is set and reduce-motion is off; otherwise Mo is a fixed pose.
 */
@Composable
fun MoFace(
    size: Dp = 120.dp,
    mood: MoMood = MoMood.HAPPY,
    float: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val reduceMotion = LocalReduceMotion.current
    // When float is off or reduce-motion is on, t is null and every time-based offset below
    // collapses to 0.
    val run = float && !reduceMotion
    val t: State<Float>? = if (run) {
        val transition = rememberInfiniteTransition(label = "mo")
        // One full sine period runs every 3200 ms with linear easing. Because sin(0) equals
        // sin(2π), the restart at the wrap causes no visible jump.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = (Math.PI * 2).toFloat(),
            animationSpec = infiniteRepeatable(tween(3200, easing = LinearEasing), RepeatMode.Restart),
            label = "t",
        )
    } else {
        null
    }
    // Recomputed only when mood changes; for example, WAVE gives "Mo the tomato, looking wave".
    val desc = remember(mood) { "Mo the tomato, looking ${mood.name.lowercase()}" }

    Canvas(modifier = modifier.size(size).semantics { contentDescription = desc }) {
        // The state is read inside the draw lambda, so each animation frame redraws the canvas.
        // Without animation, time stays 0.
        val time = t?.value ?: 0f
        // For example, a 240×300 px canvas gives s = 2. Because scaling pivots at the top-left, on
        // a non-square canvas the figure hugs the top-left corner.
        val s = this.size.minDimension / 120f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // Contact shadow on the ground.
            ellipse(60f, 113f, 28f, 4.5f, Color(0x241C1C1E))

            // Floating tomato.
            val float = if (run) sin(time) * 2.2f - 1f else 0f
            // The bob of sin(time)·2.2 − 1 spans −3.2 to 1.2 sheet units. It is applied inside the
            // scale, so it is measured in sheet units, not pixels.
            translate(top = float) {
                // The wave runs at three times the float frequency and stays between −1 and 1.
                drawMo(mood, wave = if (run) sin(time * 3f) else 0f)
            }
        }
    }
}

private fun DrawScope.drawMo(mood: MoMood, wave: Float) {
    // Closed-eye moods skip the whole open-eye block, including pupils, highlights and brows.
    val eyeClosed = mood == MoMood.SLEEPY || mood == MoMood.PROUD
    val focusShift = if (mood == MoMood.FOCUS) -3f else 0f

    // Feet.
    ellipse(48f, 106f, 8f, 5.5f, SHADE)
    ellipse(72f, 106f, 8f, 5.5f, SHADE)

    // Arms (behind body).
    if (mood == MoMood.PROUD) {
        stroke("M24 66 q-12 -10 -10 -26", SHADE, width = 9f)
    } else {
        stroke("M22 74 q-9 6 -7 16", SHADE, width = 9f)
        // WAVE leaves out the lowered right arm because the raised arm below replaces it.
        if (mood != MoMood.WAVE) stroke("M98 74 q9 6 7 16", SHADE, width = 9f)
    }
    if (mood == MoMood.PROUD || mood == MoMood.WAVE) {
        // The raised right arm is drawn for PROUD unrotated and for WAVE rotated about its
        // shoulder point; a wave of ±1 gives ±12 degrees.
        rotate(if (mood == MoMood.WAVE) 12f * wave else 0f, pivot = Offset(96f, 66f)) {
            stroke("M96 66 q12 -10 10 -26", SHADE, width = 9f)
        }
    }

    // Body — big round tomato with a shadowed lower band.
    ellipse(60f, 70f, 43f, 39f, BODY)
    // Two arcs join (17,72) and (103,72): the body's lower half-ellipse, then a flatter arc (ry
    // 31) back, closing a crescent on the lower body.
    drawPath(path = p("M17 72 a43 39 0 0 0 86 0 a43 31 0 0 1 -86 0z"), color = SHADE, alpha = 0.45f)
    // Shine.
    rotate(-26f, pivot = Offset(39f, 49f)) { ellipse(39f, 49f, 12f, 6.5f, Color.White, alpha = 0.32f) }
    drawCircle(Color.White, 2.6f, Offset(52f, 42f), alpha = 0.35f)

    // Leaf crown.
    val leaf = p("M60 36 q-16 -2 -22 -10 q12 -4 22 4 z")
    drawPath(leaf, LEAF)
    drawPath(p("M60 36 q16 -2 22 -10 q-12 -4 -22 4 z"), LEAF)
    val stem = p("M60 37 q-6 -10 0 -18 q6 8 0 18 z")
    drawPath(stem, LEAF_DARK)
    stroke("M60 26 q-1 -8 4 -12", LEAF_DARK, width = 4.5f)

    // Cheeks.
    ellipse(32f, 80f, 8.5f, 5.5f, CHEEK, alpha = 0.6f)
    ellipse(88f, 80f, 8.5f, 5.5f, CHEEK, alpha = 0.6f)

    // Eyes — stickers. Sleepy/proud use closed arcs.
    if (eyeClosed) {
        // PROUD arcs bow upward (control offset −9), while SLEEPY arcs sag downward (+6).
        if (mood == MoMood.PROUD) {
            stroke("M37 69 q8 -9 16 0", INK, width = 4f)
            stroke("M67 69 q8 -9 16 0", INK, width = 4f)
        } else {
            stroke("M37 69 q8 6 16 0", INK, width = 4f)
            stroke("M67 69 q8 6 16 0", INK, width = 4f)
        }
    } else {
        val wide = if (mood == MoMood.WOW) 14.5f else 13f
        ellipse(45f, 67f, 11.5f, wide, Color.White)
        ellipse(75f, 67f, 11.5f, wide, Color.White)
        val pupilY = if (mood == MoMood.FOCUS) 71f else 69f
        val pupilR = if (mood == MoMood.WOW) 7f else 8.5f
        // FOCUS moves the pupils 3 units left and 2 units down, and the highlights move with them.
        drawCircle(INK, pupilR, Offset(45.5f + focusShift, pupilY))
        drawCircle(INK, pupilR, Offset(75.5f + focusShift, pupilY))
        drawCircle(Color.White, 3f, Offset(48.5f + focusShift, if (mood == MoMood.FOCUS) 67.5f else 65.5f))
        drawCircle(Color.White, 3f, Offset(78.5f + focusShift, if (mood == MoMood.FOCUS) 67.5f else 65.5f))
        drawCircle(Color.White, 1.4f, Offset(43f + focusShift, if (mood == MoMood.FOCUS) 74f else 72f), alpha = 0.9f)
        drawCircle(Color.White, 1.4f, Offset(73f + focusShift, if (mood == MoMood.FOCUS) 74f else 72f), alpha = 0.9f)
        if (mood == MoMood.FOCUS) {
            stroke("M37 51 q7 -3 13 0", INK, width = 3.4f)
            stroke("M70 51 q6 -3 13 0", INK, width = 3.4f)
        }
    }

    // Mouth by mood.
    when (mood) {
        MoMood.WOW -> ellipse(60f, 87f, 4.5f, 5.5f, MOUTH)
        MoMood.FOCUS -> stroke("M55 86 q5 3 10 0", MOUTH, width = 3.2f)
        MoMood.SLEEPY -> ellipse(60f, 86f, 4f, 3f, MOUTH)
        else -> {
            // HAPPY, WAVE and PROUD fall through to this open smile. The tongue is drawn second so
            // it sits on top of the mouth.
            drawPath(p("M52.5 83 q7.5 10 15 0 z"), MOUTH)
            drawPath(p("M56 87.5 q4 -3 8 0 q-4 3 -8 0z"), TONGUE)
        }
    }

    if (mood == MoMood.SLEEPY) {
        // Two zigzag strokes, the second smaller and higher, appear only for SLEEPY, above and to
        // the right of the leaf crown.
        stroke("M92 24 h9 l-9 10 h9", Color(0xFF8A8A8E), width = 2.4f)
        stroke("M104 12 h6 l-6 7 h6", Color(0xFF8A8A8E), width = 2.0f)
    }
}

/**
 * Converts a centre and radii into drawOval's top-left corner and full size. For example, (60, 70,
 * 43, 39) gives top-left (17, 31) and size 86×78.
 */
private fun DrawScope.ellipse(cx: Float, cy: Float, rx: Float, ry: Float, color: Color, alpha: Float = 1f) {
    drawOval(
        color = color,
        topLeft = Offset(cx - rx, cy - ry),
        size = Size(rx * 2, ry * 2),
        alpha = alpha,
    )
}

/**
 * Every outline uses round caps, and the path comes from the shared cache, so each distinct string
 * is parsed only once.
 */
private fun DrawScope.stroke(d: String, color: Color, width: Float) {
    drawPath(
        path = p(d),
        color = color,
        style = Stroke(width = width, cap = StrokeCap.Round),
    )
}
