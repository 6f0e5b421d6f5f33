/*
 * Renders an animated card with per-kind vector art, a message and tappable action chips, and
 * plays an exit animation when an action is chosen. nudgeTone picks a colour set per kind and dark
 * mode. NudgeCard drives Animatables for mount, art pop and chip stagger, plus a free-running
 * seconds clock that NudgeArt reads to dispatch to the meal, water, walk, bulb or bell drawing in
 * a 56-unit viewport. Choosing an action sets a leave phase, and one `done` progress value from 0
 * to 1 then drives the collapse, slide, confetti and art reactions; the action's run is posted for
 * after that animation. With reduced motion, entry values start at 1 and the loop clock is never
 * started.
 */
package com.zenvolix.app.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Length of the DONE leave animation, and the scale that turns `done` progress back into elapsed
 * milliseconds (e * DONE_MS) for the burst and art reactions.
 */
private const val DONE_MS = 720

/**
 * Length of the LATER slide-away; the action runs after this delay.
 */
private const val LATER_MS = 420

/**
 * Damping ratio below 1 makes the spring overshoot before settling.
 */
internal val BOUNCY: SpringSpec<Float> = spring(dampingRatio = 0.55f, stiffness = 400f)

/**
 * Control points rise steeply and flatten near the end, so confetti shoots out fast and
 * decelerates.
 */
private val BURST_EASE = CubicBezierEasing(0.2f, 0.8f, 0.3f, 1f)

/**
 * Shared accent for confetti dots, the bulb filament blend and the bell beacon.
 */
private val YELLOW = Color(0xFFFFD166)
private val WHITE = Color(0xFFFFFFFF)

/**
 * The `when` has no else branch, so it must cover every NudgeKind. In each branch the first two
 * colours are the same in light and dark, and only the last two depend on `dark`. The result is
 * rebuilt on each call.
 */
fun nudgeTone(kind: NudgeKind, dark: Boolean): NudgeTone = when (kind) {
    NudgeKind.MEAL -> NudgeTone(
        Color(0xFFF28C28),
        Color(0xFFFFB25C),
        if (dark) Color(0xFF35220E) else Color(0xFFFFF1E2),
        if (dark) Color(0xFFFFBE7A) else Color(0xFF8F4A06),
    )

    NudgeKind.WATER -> NudgeTone(
        Color(0xFF2F8FE8),
        Color(0xFF6CB8FF),
        if (dark) Color(0xFF0F2540) else Color(0xFFE7F2FF),
        if (dark) Color(0xFF8AC6FF) else Color(0xFF1A5C9E),
    )

    NudgeKind.WALK -> NudgeTone(
        Color(0xFF23A15C),
        Color(0xFF5FD08F),
        if (dark) Color(0xFF0F2A1B) else Color(0xFFE4F6EB),
        if (dark) Color(0xFF7EDDA6) else Color(0xFF17683B),
    )

    NudgeKind.MEMORY -> NudgeTone(
        Color(0xFF8A63E0),
        Color(0xFFB89BFF),
        if (dark) Color(0xFF241A3D) else Color(0xFFF1EBFF),
        if (dark) Color(0xFFC4ADFF) else Color(0xFF5634AE),
    )

    NudgeKind.NOTIFY -> NudgeTone(
        Color(0xFFE2574C),
        Color(0xFFFF8A6B),
        if (dark) Color(0xFF3A1D19) else Color(0xFFFFECE8),
        if (dark) Color(0xFFFFA393) else Color(0xFFA8352B),
    )
}

// Mo's nudge card: art, message and action chips. Acting collapses the card (DONE)
// or slides it away (LATER).
@Composable
fun NudgeCard(
    kind: NudgeKind,
    title: String,
    text: String,
    actions: List<NudgeAction>,
    compact: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    val c = Mo.c
    val t = nudgeTone(kind, c.dark)
    // `remember` reads this only on first composition, so a later change does not reset the
    // Animatables' starting values.
    val reduce = LocalReduceMotion.current
    // Coroutines launched from act() are tied to this composition and are cancelled when the card
    // leaves it.
    val scope = rememberCoroutineScope()

    // Null means idle. Any non-null phase blocks further actions, hides the close button and, for
    // LATER, shows the "zzz".
    var leaving by remember { mutableStateOf<Leave?>(null) }
    val done = remember { Animatable(0f) }   // 0..1 over the leave animation
    val alive = remember { Animatable(if (reduce) 1f else 0f) }   // 0→1 mount
    val art = remember { Animatable(if (reduce) 1f else 0f) }    // 0→1 mascot pop
    val chips = remember { Animatable(if (reduce) 1f else 0f) }   // 0→1 stagger
    // The State object itself is handed to NudgeArt, so per-frame reads happen inside drawing and
    // do not recompose NudgeArt each frame.
    val clock = remember { mutableFloatStateOf(0f) }             // gloss loop clock, seconds
    var time by clock

    // Entry animations, then a frame clock for the looping art and gloss.
    LaunchedEffect(Unit) {
        // Under reduced motion nothing launches: the entry values already sit at 1 and `time`
        // stays 0, which freezes every loop.
        if (reduce) return@LaunchedEffect
        launch { animateEnter(alive) }
        launch { animateArt(art) }
        launch { animateChips(chips, actions) }
        // The first frame's timestamp becomes zero, so `time` counts seconds since the card
        // appeared. For example, 2.5e9 ns later gives 2.5f.
        val t0 = withFrameNanos { it }
        // Runs until the effect leaves composition, writing one value per frame.
        while (true) withFrameNanos { time = (it - t0) / 1_000_000_000f }
    }

    // Single path for every chip and for the close button.
    fun act(a: NudgeAction) {
        // Ignores taps while a leave animation is playing, so an action cannot start twice.
        if (leaving != null) return
        // An explicit `leave` wins. Otherwise a primary chip collapses the card (DONE) and any
        // other chip slides it away (LATER).
        val phase = a.leave ?: if (a.primary) Leave.DONE else Leave.LATER

        // STAY acknowledges and runs the action but keeps the card.
        if (phase == Leave.STAY) { Feel.tap(); a.run(); return }

        if (phase == Leave.DONE) Feel.done() else Feel.tap()
        // Setting the phase recomposes the card: the close button disappears, and the "zzz"
        // appears for LATER.
        leaving = phase
        val total = if (phase == Leave.DONE) DONE_MS else LATER_MS
        // The action runs once the leave animation has played; the phase clears
        // only after the collapse tail lands.
        Handler(Looper.getMainLooper())
            .postDelayed({ a.run() }, if (reduce) 120L else total.toLong())
        // Total busy time is the animation plus 400ms; for DONE that is 720 + 400 = 1120ms before
        // `leaving` returns to null and `done` snaps back to 0.
        scope.launch {
            // Linear easing keeps `done` proportional to elapsed time, which the e * DONE_MS
            // conversions rely on.
            if (!reduce) done.animateTo(1f, tween(total, easing = LinearEasing)) else delay(120)
            delay(400)
            leaving = null
            done.snapTo(0f)
        }
    }

    // Read during composition, so the card recomposes on every frame of the leave animation.
    val e = done.value
    val donePh = leaving == Leave.DONE
    // The collapse uses only the last 45% of DONE. For example, e = 0.55 gives 0, e = 0.775 gives
    // 0.5 and e = 1 gives 1, which is roughly 396ms to 720ms.
    val dp = if (donePh) ((e - 0.55f) / 0.45f).coerceIn(0f, 1f) else 0f   // collapse tail
    // Accelerating progress for the LATER slide; 0 in every other phase.
    val lp = if (leaving == Leave.LATER) FastOutLinearInEasing.transform(e) else 0f

    val r = if (compact) 16.dp else 22.dp

    Box(
        Modifier
            .fillMaxWidth()
            .then(if (dp > 0f) Modifier.clipToBounds() else Modifier)   // only while collapsing
            // Shrink the measured height (not scaleY) so the surrounding layout collapses
            // with the card; rounded so the final height reaches 0.
            .layout { m, c ->
                val p = m.measure(c)
                // Width is untouched and the child is placed at the top, so only the bottom is
                // cut. For example, 120px at dp = 0.5 lays out as 60px, and at dp = 1 as 0.
                layout(p.width, (p.height * (1f - dp)).roundToInt()) { p.place(0, 0) }
            }
            .graphicsLayer {
                // Mount progress drives a rise from 14dp below and a scale from 0.96 to 1. The
                // LATER slide moves the card 28dp right with a 1.5° tilt, and alpha multiplies all
                // three fades.
                val mount = alive.value
                val hide = 1f - dp                                   // fades out as it collapses
                alpha = mount.coerceIn(0f, 1f) * hide * (1f - lp)
                translationY = (1f - mount) * 14.dp.toPx()
                translationX = lp * 28.dp.toPx()
                rotationZ = lp * 1.5f
                // The collapse shrinks the card a further 6%; with mount = 1 and dp = 1, s = 0.94.
                val s = (0.96f + 0.04f * mount) * (1f - 0.06f * dp)
                scaleX = s; scaleY = s
            }
            .clip(RoundedCornerShape(r))
            .background(Brush.linearGradient(listOf(t.soft, lerp(c.card, t.soft, 0.55f))))
            .drawBehind {
                // Compact cards get no gloss.
                if (compact) return@drawBehind
                // One soft gloss sweep ping-ponging every 9s.
                val phase = if (reduce) 0f else { val x = time / 9f % 2f; if (x > 1f) 2f - x else x }
                // The centre runs from 14% to 68% of the width. For example, at 4.5s x = 0.5
                // (moving right), and at 13.5s x = 1.5, so phase = 0.5 moving back.
                val cx = size.width * (0.14f + 0.54f * phase)
                // The gradient and the circle share a radius, so the glow fades to fully
                // transparent exactly at the circle's edge.
                drawCircle(
                    Brush.radialGradient(
                        listOf(t.nc2.copy(alpha = 0.3f), Color.Transparent),
                        center = Offset(cx, size.height / 2f), radius = size.width * 0.42f,
                    ),
                    radius = size.width * 0.42f, center = Offset(cx, size.height / 2f),
                )
            }
            .drawWithContent {
                drawContent()
                // Drawn after the content so the dots overlay it; `e * DONE_MS` is the elapsed
                // milliseconds of the DONE animation.
                if (donePh && !compact && !reduce) burst(e * DONE_MS, t)
            }
            .semantics { contentDescription = "Mo asks: $title $text" },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = if (compact) 11.dp else 12.dp,
                    end = if (compact) 11.dp else 14.dp,
                    top = if (compact) 9.dp else 12.dp,
                    bottom = if (compact) 9.dp else 12.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Art box + peeking Mo; hidden when compact.
            if (!compact) Box(Modifier.size(62.dp).graphicsLayer {
                // Pop-in progress, from 0 to 1.
                val p = art.value
                // The art's own reaction runs over the first 500ms of DONE, independent of the
                // later collapse.
                val dp2 = if (donePh) (e * DONE_MS / 500f).coerceIn(0f, 1f) else 0f
                // Triangle shape that peaks at dp2 = 0.4. For example, dp2 = 0.2 and dp2 = 0.7
                // both give 0.5, and the value returns to 0 at 1.
                val bounce = if (dp2 < 0.4f) dp2 / 0.4f else 1f - (dp2 - 0.4f) / 0.6f
                // Starts at -12° while hidden, settles to 0 when popped in, and adds up to 8° at
                // the bounce peak.
                val tilt = (1f - p) * -12f + 8f * bounce
                // The pop scales from 0.5 to 1. The DONE multiplier peaks at 1.18 when dp2 = 0.4
                // and ends at 1.05 when dp2 = 1 (0.18 - 0.13).
                val s = (0.5f + 0.5f * p) * (1f + (if (dp2 < 0.4f) 0.18f * dp2 / 0.4f else 0.18f - (dp2 - 0.4f) / 0.6f * 0.13f))
                scaleX = s; scaleY = s; rotationZ = tilt; alpha = p.coerceIn(0f, 1f)
            }) {
                Box(
                    Modifier
                        .size(62.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Brush.linearGradient(listOf(t.nc2, t.nc))),
                    contentAlignment = Alignment.Center,
                ) {
                    // Passes the clock State plus elapsed DONE milliseconds, or -1 to mean idle.
                    NudgeArt(kind, t, clock, if (donePh) e * DONE_MS else -1f, reduce, Modifier.size(48.dp))
                }

                // Offset past the art box's bottom-right corner, so the face overhangs it.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 10.dp, y = 8.dp)
                        .graphicsLayer {
                            // Stays 0 until 0.6s, then follows a cosine bump on a 3.4s period. It
                            // first peaks at 1 at 2.3s, lifting the face 3dp and tilting it -6°.
                            val w = if (reduce) 0f else 0.5f - 0.5f * cos((time - 0.6f).coerceAtLeast(0f) / 3.4f * 2f * PI.toFloat())
                            translationY = -3.dp.toPx() * w
                            rotationZ = -6f * w
                        }
                        .clearAndSetSemantics {},   // decorative; hidden from accessibility
                ) { MoFace(size = 30.dp, mood = if (donePh) MoMood.PROUD else kind.mood, false) }
            }

            // Takes the width left after the art. The end padding keeps text clear of the close
            // button when one is shown.
            Column(
                Modifier.weight(1f).padding(end = if (onClose != null) 18.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                if (!compact) Text(
                    kind.eyebrow.uppercase(),
                    color = t.ink.copy(alpha = 0.85f),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.08.em,
                )

                // The title is bold in the tone's ink, and the body uses the card's ink colour set
                // below.
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = t.ink, fontWeight = FontWeight.Bold)) { append(title) }
                        append(" ")
                        append(text)
                    },
                    color = c.ink,
                    fontSize = if (compact) 13.sp else 15.sp,
                    textAlign = if (compact) TextAlign.Center else TextAlign.Start,
                    lineHeight = if (compact) 18.sp else 20.sp,
                )

                // Wraps chips onto extra lines when they do not fit one row.
                FlowRow(
                    Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, if (compact) Alignment.CenterHorizontally else Alignment.Start),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    actions.forEachIndexed { i, a ->
                        Row(
                            Modifier
                                .graphicsLayer {
                                    // Staggered fade-in: each chip starts 70ms after the previous one.
                                    val total = 450 + actions.size * 70
                                    // Treats chips.value as a fraction of `total` ms; chip i
                                    // starts at i*70ms and takes 450ms. For example, with 3 chips
                                    // total = 660, and at 0.5 (330ms) the chips are at 0.73, 0.58
                                    // and 0.42.
                                    val p = ((chips.value * total - i * 70f) / 450f).coerceIn(0f, 1f)
                                    alpha = p
                                    translationY = 6.dp.toPx() * (1f - p)
                                }
                                .let {
                                    // Minimum touch height, clipped to a pill so the background
                                    // and press area follow the rounded shape.
                                    var m = it.heightIn(min = if (compact) 30.dp else 34.dp).clip(CircleShape)
                                    // Primary chips are filled with the tone gradient; the others
                                    // get a light tint and a faint border.
                                    m = if (a.primary) m.background(Brush.linearGradient(listOf(t.nc2, t.nc)))
                                        else m.background(lerp(c.card, t.nc, 0.12f))
                                            .border(1.dp, t.nc.copy(alpha = 0.22f), CircleShape)
                                    // The click goes through act(a), so the leave-phase guard
                                    // applies to every chip.
                                    m.pressable(onClick = { act(a) }, scale = 0.94f)
                                }
                                .padding(horizontal = if (compact) 10.dp else 13.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // White reads on the filled primary gradient; tinted chips use the
                            // tone's ink.
                            val ink = if (a.primary) Color.White else t.ink
                            a.icon?.let { PIcon(it, W.BOLD, 14.dp, ink) }
                            Text(a.label, color = ink, fontSize = if (compact) 12.sp else 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }

        // Appears only during LATER. It follows `e` from invisible to opaque while drifting 6dp
        // right and from 6dp below to 8dp above its anchor.
        if (leaving == Leave.LATER && !reduce) Text(
            "zzz",
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 18.dp)
                .graphicsLayer {
                    val z = e
                    alpha = z
                    translationX = 6.dp.toPx() * z
                    translationY = (6f - 14f * z).dp.toPx()
                }
                .clearAndSetSemantics {},
            color = t.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
        )

        // Shown only while idle, so it vanishes as soon as any leave phase starts.
        if (onClose != null && leaving == null) Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(36.dp)
                .clip(CircleShape)
                // Close goes through act() like any other LATER action.
                .pressable(onClick = { act(NudgeAction("Close", leave = Leave.LATER, run = onClose)) })
                .semantics { contentDescription = "Close" },
            contentAlignment = Alignment.Center,
        ) { PIcon(I.x, W.BOLD, 14.dp, t.ink.copy(alpha = 0.6f)) }
    }
}

// One-shot confetti ring: 12 dots at 30° intervals, r 0→46dp, 620ms, staggered thrice.
// Colours nc/nc2/yellow at 2.5–3.5dp.
private fun DrawScope.burst(ms: Float, t: NudgeTone) {
    // The horizontal centre matches the art box: 12dp start padding plus half of 62dp is 43dp.
    val cx = 43.dp.toPx()
    val cy = size.height / 2f
    for (i in 0 until 12) {
        // Dots are grouped by i % 3 with delays of 0, 40 or 80ms, and each lives 620ms, so the
        // whole burst ends by 700ms, within DONE_MS. Dots outside their window are skipped.
        val p = ((ms - (i % 3) * 40f) / 620f)
        if (p <= 0f || p >= 1f) continue
        val eased = BURST_EASE.transform(p)
        // Angles are measured clockwise from straight up (x uses sin and y subtracts cos in y-down
        // space), so i = 0 is at the top and i = 3 to the right.
        val ang = Math.toRadians(i * 30.0)
        val rad = 46.dp.toPx() * eased
        // Yellow goes to i = 3, 7 and 11, and t.nc2 to i = 2, 5 and 8, because 11 is caught by the
        // first branch. All others use t.nc.
        val color = when {
            (i + 1) % 4 == 0 -> YELLOW
            (i + 1) % 3 == 0 -> t.nc2
            else -> t.nc
        }
        // Fades as it expands, and its radius grows from 60% to 100%. The dots where (i+1) % 3 ==
        // 0 (i = 2, 5, 8, 11) use the smaller base size.
        drawCircle(
            color = color.copy(alpha = 1f - eased),
            radius = (if ((i + 1) % 3 == 0) 2.5f else 3.5f).dp.toPx() * (0.6f + 0.4f * eased),
            center = Offset(cx + sin(ang).toFloat() * rad, cy - cos(ang).toFloat() * rad),
        )
    }
}

@Composable
private fun NudgeArt(
    kind: NudgeKind,
    t: NudgeTone,
    time: State<Float>,
    doneMs: Float,   // <0 = idle
    reduce: Boolean,
    modifier: Modifier,
) {
    // Decorative, so it is removed from accessibility.
    Canvas(modifier.clearAndSetSemantics {}) {
        // Reduced motion freezes every art at time 0. Reading the State here invalidates only
        // drawing.
        val now = if (reduce) 0f else time.value
        // each art is authored in a 56×56 viewport
        val kx = size.width / 56f
        val ky = size.height / 56f
        withTransform({
            scale(kx, ky, Offset.Zero)
        }) {
            // Only meal and water react to doneMs; walk, bulb and bell keep looping.
            when (kind) {
                NudgeKind.MEAL -> meal(now, doneMs, reduce)
                NudgeKind.WATER -> water(now, t, doneMs)
                NudgeKind.WALK -> walk(now, reduce)
                NudgeKind.MEMORY -> bulb(now, t)
                NudgeKind.NOTIFY -> bell(now, t, reduce)
            }
        }
    }
}

private fun DrawScope.meal(now: Float, doneMs: Float, reduce: Boolean) {
    // One full sine wave of ±6° over the first 500ms of DONE, pivoting on the viewport centre. For
    // example, 125ms gives -6° and 375ms gives +6°.
    val tilt = if (doneMs in 0f..500f) -sin(doneMs / 500f * 2f * PI.toFloat()) * 6f else 0f
    withTransform({ rotate(tilt, Offset(28f, 28f)) }) {
        // Steam wisps rising out of phase, peaking at 30% of their loop.
        ArtPaths.steam.forEachIndexed { i, wisp ->
            val p = if (reduce) 0.5f else cycle(now, 2.2f, i * 0.5f)
            if (p < 0f) return@forEachIndexed
            // Fades up to 0.9 at 30% of the loop, then down to 0 at the end.
            val a = if (reduce) 0.7f else (if (p < 0.3f) p / 0.3f else 1f - (p - 0.3f) / 0.7f) * 0.9f
            // Moves from 6 units below to 6 above as easeOut goes from 0 to 1, slowing as it
            // rises.
            val dy = if (reduce) 0f else 6f - easeOut(p) * 12f
            withTransform({ translate(top = dy) }) {
                drawPath(wisp, WHITE.copy(alpha = a), style = Stroke(2.2f, cap = StrokeCap.Round))
            }
        }
        drawPath(ArtPaths.food, Color(0xFFFFE2B8))
        drawCircle(Color(0xFF6CA349), 1.8f, Offset(22f, 28.5f))
        drawCircle(Color(0xFFE2574C), 1.5f, Offset(33f, 28f))
        drawPath(ArtPaths.bowl, WHITE)
        drawLine(Color.Black.copy(alpha = 0.08f), Offset(10f, 31f), Offset(46f, 31f), 1.4f)
        drawRoundRect(WHITE.copy(alpha = 0.8f), Offset(21f, 45f), Size(14f, 3f), CornerRadius(1.5f))
    }
}

private fun DrawScope.water(now: Float, t: NudgeTone, doneMs: Float) {
    // Shifts the water content up to 12 units toward the top over the first 600ms of DONE, easing
    // out.
    val fall = if (doneMs >= 0f) -12f * easeOut((doneMs / 600f).coerceIn(0f, 1f)) else 0f
    // Waves and droplets are clipped to the glass interior; the glass itself is drawn after,
    // outside the clip.
    clipPath(ArtPaths.glassIn) {
        // Waves drift left on 2.4s, the back one slower, opposite direction.
        withTransform({ translate(top = fall) }) {
            // Offset goes from 0 to -16 on every 2.4s loop, then jumps back.
            val dx1 = -16f * (now / 2.4f % 1f)
            withTransform({ translate(left = dx1) }) {
                drawPath(ArtPaths.wave, WHITE.copy(alpha = 0.92f))
            }
            // Goes from -16 toward 0 on a 3.4s loop, so the back wave travels the opposite way.
            val dx2 = -16f * (1f - (now / 3.4f % 1f))
            withTransform({ translate(left = dx2) }) {
                drawPath(ArtPaths.waveBack, WHITE.copy(alpha = 0.5f))
            }
        }
        // Droplets rise from the water line, fade near its top.
        for ((bx, br, off) in listOf(Triple(24f, 1.4f, 0f), Triple(31f, 1.1f, 0.7f), Triple(28f, 1.6f, 1.4f))) {
            // Each droplet loops every 2.1s, delayed 0, 0.7 or 1.4s. Its y is 44 - 12*dp², so it
            // rises from 44 to 32 and speeds up; alpha peaks at 0.9 when dp = 0.2.
            val dp = cycle(now, 2.1f, off)
            if (dp < 0f) continue
            val a = (if (dp < 0.2f) dp / 0.2f else 1f - (dp - 0.2f) / 0.8f) * 0.9f
            drawCircle(t.nc.copy(alpha = a), br, Offset(bx, 44f - 12f * dp * dp))
        }
    }
    // The faint fill comes first, then a full-white outline on top.
    drawPath(ArtPaths.glass, WHITE.copy(alpha = 0.16f))
    drawPath(ArtPaths.glass, WHITE, style = Stroke(2.2f, join = StrokeJoin.Round))
    drawLine(WHITE.copy(alpha = 0.65f), Offset(20.5f, 17f), Offset(22.1f, 39f), 1.6f, cap = StrokeCap.Round)
}

private fun DrawScope.walk(now: Float, reduce: Boolean) {
    // Dash pattern is 2 units on, 5 off.
    drawPath(ArtPaths.trail, WHITE.copy(alpha = 0.35f),
        style = Stroke(2f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 5f))))
    for (i in 0 until 4) {
        // Odd steps are the other foot and sit mirrored by s1x.
        val L = i % 2 == 1
        // Steps start 0.38s apart on a 1.9s loop.
        val p = if (reduce) 0.5f else cycle(now, 1.9f, i * 0.38f)
        if (p < 0f) continue
        // Fades in over the first 15%, holds until 75%, then fades out.
        val a = if (p < 0.15f) p / 0.15f else if (p < 0.75f) 1f else 1f - (p - 0.75f) / 0.25f
        // Pops from 0.4 to 1.1 by 15%, then settles to 1.0 by 30%.
        val s = if (reduce) 1f else if (p < 0.15f) 0.4f + 0.7f * (p / 0.15f) else if (p < 0.3f) 1.1f - 0.1f * ((p - 0.15f) / 0.15f) else 1f
        val s1x = if (L) 4f else -4f
        // Each step sits 11 further right and 11 higher than the previous one.
        withTransform({ translate(10f + 11f * i, 44f - 11f * i) }) {
            // Alternates -38° and -30°. The steps run from (10, 44) at i = 0 to (43, 11) at i = 3.
            val base = -38f + 8f * (i % 2)
            withTransform({ rotate(base, Offset.Zero) }) {
                // The sole scales about its own centre, while the toe circle keeps a fixed height
                // and only its radius scales.
                drawOval(WHITE.copy(alpha = a), Offset(s1x - 3.8f * s, -6f * s), Size(7.6f * s, 12f * s))
                drawCircle(WHITE.copy(alpha = a), 2.5f * s, Offset(s1x, -9f))
            }
        }
    }
}

private fun DrawScope.bell(now: Float, t: NudgeTone, reduce: Boolean) {
    // Swing ≤±14° with decaying tail on a 2.6s loop.
    val ang = if (reduce) 0f else cycle(now, 2.6f)
    // Pairs are loop phase and degrees: still until 0.55, then swinging through 14, -12, 9, -6 and
    // 3 before returning to 0 at 1.
    val keys = listOf(0.55f to 0f, 0.6f to 14f, 0.66f to -12f, 0.72f to 9f, 0.78f to -6f, 0.84f to 3f, 1f to 0f)
    // Eases between the two keys that bracket the phase; below 0.55 no pair matches and the angle
    // is 0. For example, phase 0.63 gives k = 0.5 and 14 - 26*0.5 = 1°.
    val a = keys.zipWithNext().firstOrNull { (a, b) -> ang in a.first..b.first }?.let { (a, b) ->
        val k = (ang - a.first) / (b.first - a.first); a.second + (b.second - a.second) * easeInOut(k)
    } ?: 0f
    // Sound ticks blink on both sides right after the swing.
    for (i in 0 until 2) {
        // The second pair of ticks flashes 0.15s after the first.
        val f = bellFlash(now, reduce, i * 0.15f)
        if (f > 0f) {
            drawPath(ArtPaths.ringL[i], WHITE.copy(alpha = 0.8f * f), style = Stroke(2.2f, cap = StrokeCap.Round))
            drawPath(ArtPaths.ringR[i], WHITE.copy(alpha = 0.8f * f), style = Stroke(2.2f, cap = StrokeCap.Round))
        }
    }
    // Pivots near the top of the bell, so it swings like a hung bell.
    withTransform({ rotate(a, Offset(28f, 12f)) }) {
        drawPath(ArtPaths.bell, WHITE)
        drawCircle(WHITE.copy(alpha = 0.85f), 3.6f, Offset(28f, 43f))
    }
    // Unread beacon pops in as the bell swings.
    val k = when {
        // Absent before 0.55, overshoots to 1.25 at 0.64, settles to 1 by 0.72 and holds until the
        // loop restarts. Under reduced motion it is fixed at 1.
        reduce -> 1f; ang < 0.55f -> 0f; ang < 0.64f -> (ang - 0.55f) / 0.09f * 1.25f
        ang < 0.72f -> 1.25f - (ang - 0.64f) / 0.08f * 0.25f; else -> 1f
    }
    if (k > 0f) {
        drawCircle(t.nc, 5.5f * k, Offset(38f, 14f))
        drawCircle(YELLOW, 3.5f * k, Offset(38f, 14f))
    }
}

/**
 * Uses the same 2.6s loop as the swing. It rises to 0.9 between 0.55 and 0.62, fades to 0 by 0.9,
 * and always returns 0 under reduced motion.
 */
private fun bellFlash(now: Float, reduce: Boolean, off: Float): Float {
    val p = cycle(now, 2.6f, off); if (reduce || p < 0.55f) return 0f
    return if (p < 0.62f) (p - 0.55f) / 0.07f * 0.9f else if (p < 0.9f) (1f - (p - 0.62f) / 0.28f) * 0.9f else 0f
}

private fun DrawScope.bulb(now: Float, t: NudgeTone) {
    // Filament breathes brighter on a 2.4s loop; the halo swells with it.
    val ph = now / 2.4f % 1f
    // Triangle from 0 to 1 and back, eased. For example, ph = 0.25 gives 0.5, and easeInOut(0.5)
    // is 0.5.
    val e = easeInOut(if (ph < 0.5f) ph * 2f else 2f - ph * 2f)
    drawCircle(WHITE.copy(alpha = 0.18f + 0.2f * e), 14f * (1f + 0.15f * e), Offset(28f, 22f))
    // Four short rays at ±30° and ±60° around the halo centre, brightening with the filament.
    listOf(-60f, -30f, 30f, 60f).forEach { deg ->
        withTransform({ rotate(deg, Offset(28f, 22f)) }) {
            drawLine(Color(0xFFFFE59A).copy(alpha = 0.2f + 0.8f * e), Offset(28f, 5f), Offset(28f, 2f), 2.2f, cap = StrokeCap.Round)
        }
    }
    drawPath(ArtPaths.bulb, WHITE)
    // The filament colour moves from the tone colour toward yellow as the pulse brightens.
    drawPath(ArtPaths.filament, lerp(t.nc, YELLOW, e), style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawRoundRect(WHITE.copy(alpha = 0.8f), Offset(23f, 38.5f), Size(10f, 3f), CornerRadius(1.5f))
    drawRoundRect(WHITE.copy(alpha = 0.8f), Offset(24.5f, 43f), Size(7f, 2.6f), CornerRadius(1.3f))
}

/**
 * Parses SVG path-data syntax into a Compose Path.
 */
internal fun svg(d: String): Path = PathParser().parsePathString(d).toPath()

// Fraction through the current `period`-second loop shifted by `delay`, or -1 when that
// phase has not started yet.
private fun cycle(time: Float, period: Float, delay: Float = 0f): Float =
    if (time < delay) -1f else (time - delay) % period / period

/**
 * Cosine ease that is flat at both ends: 0 gives 0, 0.5 gives 0.5 and 1 gives 1.
 */
private fun easeInOut(x: Float): Float = 0.5f - 0.5f * cos(x * PI.toFloat())

/**
 * Quadratic ease-out: fast start, flat finish; 0.5 gives 0.75.
 */
private fun easeOut(x: Float): Float = 1f - (1f - x) * (1f - x)
