/*
 * Draws the full-screen focus session for the store's running session and turns taps and drags
 * into store and app calls. Each recomposition, a clock that ticks every second is compared with
 * the session end to get the time left, the remaining fraction and an over-time flag, and these
 * drive the wash, timer face, Mo's mood and line, and labels. The current step is the first
 * unticked step of the item. A celebration flag blocks a second finish while a delayed finish
 * coroutine runs. Vertical drags move an Animatable that offsets the whole screen, and releasing
 * the drag decides whether to put it away.
 */
package com.zenvolix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Pep
import com.zenvolix.app.data.Step
import com.zenvolix.app.data.Time
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlin.math.max
import kotlin.math.min

/** The full-screen focus session: a tinted wash, the current step up top, the timer, Mo below it and the controls.
 * Dragging the screen down puts it away. */
@Composable
fun FocusScreen(d: JsonObject) {
    val app = LocalApp.current
    val store = app.store
    val c = Mo.c
    val now = rememberNow(1000)
    // The early return comes before any remember call, so nothing below is composed or remembered
    // until the store has a running session.
    val run = store.running ?: return                   // nothing to show without a running session
    val item = store.item(run.itemId)

    // Keep the screen awake while the timer is running; let go when it pauses or the screen is left.
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val paused = run.pausedAt != null
    // Keyed on the paused flag, so the effect is disposed and run again on every pause and resume,
    // and the view flag is rewritten each time.
    DisposableEffect(paused) {
        view.keepScreenOn = !paused
        KeepScreenOnDisposable(view)
    }

    // Back minimises to the card instead of leaving.
    BackHandler(enabled = true) {
        Feel.tap()
        app.focusFull = false
    }

    // The end time and now are in the same unit as plannedMin * 60_000. With plannedMin 25 and dl
    // 750000, prog is 0.5. Once dl goes negative, prog is clamped to 0 and not allowed below it.
    val sEnd = MiseStore.sessionEnd(run, now.toDouble())
    val dl = sEnd - now
    // Over time needs both a negative remaining time and a running timer. The timer text and ring
    // state below test dl < 0 alone, so a paused timer past its end still shows "+" time.
    val over = dl < 0 && run.pausedAt == null
    val prog = max(0.0, dl / (run.plannedMin * 60_000.0))

    val steps = item?.steps ?: emptyList()
    // When every step is ticked or there are no steps, curIdx is -1, getOrNull returns null, and
    // the screen falls back to the task title and the plain "Done" action.
    val curIdx = steps.indexOfFirst { !it.done }
    val curStep: Step? = steps.getOrNull(curIdx)

    // Celebration in progress; blocks a second finish.
    val celState = remember { mutableStateOf(false) }
    var cel by celState
    // Pep's line, when present, replaces the progress-based line, and its fresh flag picks the
    // proud face.
    val pep = Pep.current(store, now.toDouble())

    // Dragging down past a third of the screen puts Focus away; anything less snaps back.
    val drag = remember { Animatable(0f) }
    val reduce = LocalReduceMotion.current

    // Slow breathing for the wash, and a pulse around the paused button.
    val breathe = rememberInfiniteTransition(label = "fm")
    // With RepeatMode.Reverse the value rises from 0 to 1 over 8 s, then falls back, so the wash
    // swells and settles in a 16 s cycle.
    val halo by breathe.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(8000, easing = LinearEasing), RepeatMode.Reverse), label = "breathe"
    )
    // This uses the default repeat mode, so the value climbs 0 to 1 every 2.4 s and then jumps
    // back to 0. The paused halo therefore grows and fades, then starts again.
    val pulse by breathe.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "halo"
    )

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .graphicsLayer { translationY = drag.value }
            .clip(RoundedCornerShape(if (drag.value > 1f) 28.dp else 0.dp))
            .background(c.bg)
            .semantics { contentDescription = "Focusing on ${item?.title ?: run.title}" }
            .pointerInput(Unit) {
                val h = size.height.toFloat()
                detectVerticalDragGestures(
                    // The threshold uses the height captured when the gesture handler started.
                    onDragEnd = { scope.launch { releaseDrag(drag, h, app) } },
                    onVerticalDrag = { _, amt -> scope.launch { dragBy(drag, amt) } }
                )
            }
    ) {
        val maxH = maxHeight.value
        val maxW = maxWidth.value
        // A neutral grey replaces coral while paused, so both the wash and its glow go cold.
        val hueColor = if (run.pausedAt != null) Color(0xFF8E8E93) else c.coral
        Canvas(Modifier.fillMaxSize()) {
            // A warm wash behind the timer; it breathes slowly unless motion is reduced.
            val wash = if (run.pausedAt != null) 0.5f else if (reduce) 1f else 0.75f + (halo * 0.25f)
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(hueColor.copy(alpha = 0.14f * wash), Color.Transparent),
                    center = Offset(size.width / 2f, size.height * 0.46f),
                    radius = size.width * 0.72f * (1f + (if (run.pausedAt != null || reduce) 0f else halo) * 0.06f)
                )
            )
            // A second, wider glow anchored at the top centre tints the area behind the header.
            drawRect(
                brush = Brush.radialGradient(
                    listOf(hueColor.copy(alpha = 0.10f * wash), Color.Transparent),
                    Offset(size.width / 2f, 0f), size.width * 0.9f
                )
            )
        }

        // The grab-handle.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .safeDrawingPadding()
                .padding(top = 5.dp)
                .size(38.dp, 5.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(c.ink.copy(alpha = 0.22f))
        )

        // [Top] minimise, the end time, timer style and sound. Spacing scales with the height so short screens stay compact.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(min(22f, max(10f, 0.022f * maxH)).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Paused takes precedence over over time. Otherwise the label shows the session end as
            // a clock time.
            val endLabel = if (run.pausedAt != null) "Paused" else if (over) "Over time" else "Until ${Time.clock(sEnd)}"
            Row(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp)
                    .heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Minimise is round to match the glass controls below.
                GlassRound(44, "Minimise", { Feel.tap(); app.focusFull = false }) { PIcon(I.down, W.BOLD, 20.dp, c.ink) }
                // 44 dp button plus 52 dp spacer on the left balances the right side's 44 + 8 + 44
                // dp, so the weighted label stays centred on the row.
                Spacer(Modifier.size(52.dp))
                Text(
                    endLabel, Modifier.weight(1f), color = c.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center, style = TextStyle(fontFeatureSettings = T.TNUM)
                )
                GlassRound(
                    44, "Timer style: ${TIMER_FACES.firstOrNull { it.first == store.settings.timerFace }?.second ?: "Ring"}. Tap to change.",
                    { Feel.tap(); val i = TIMER_FACES.indexOfFirst { it.first == store.settings.timerFace }; store.setSettings(mapOf("timerFace" to TIMER_FACES[(i + 1) % TIMER_FACES.size].first)) }
                ) { PIcon("Swatches", W.FILL, 19.dp, c.ink) }
                // Ambient focus sound; each tap cycles to the next one.
                Spacer(Modifier.size(8.dp))
                // The focus sound value indexes both the accessibility label and the icon choice.
                // Any value other than rain or brown gets the slashed speaker, and only "off" is
                // drawn muted.
                GlassRound(44, "${Sounds.LABEL[Sounds.focus.value]}. Tap to change.", { Feel.tap(); Sounds.cycleFocus() }) {
                    PIcon(
                        if (Sounds.focus.value == "rain") "CloudRain" else if (Sounds.focus.value == "brown") "Headphones" else "SpeakerSlash",
                        W.FILL, 19.dp, if (Sounds.focus.value == "off") c.muted else c.coralInk
                    )
                }
            }

            // [Task line] [the one thing to do, huge] [progress]. The current step is the big thing; the task title
            // rides along small.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item?.let { TaskIcon(it, 22.dp) }
                    Text(
                        item?.title ?: run.title, color = c.muted, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                // Font size is 6.4% of the width, clamped to 24–34 sp. At 400 dp wide that is 25.6
                // sp, with a 28.672 sp line height.
                Text(
                    curStep?.title ?: item?.title ?: run.title, color = c.ink, fontSize = min(34f, max(24f, maxW * 0.064f)).sp,
                    fontWeight = FontWeight.Bold, letterSpacing = (-0.03).em, textAlign = TextAlign.Center,
                    lineHeight = (min(34f, max(24f, maxW * 0.064f)) * 1.12f).sp,
                )
                Eyebrow(
                    when {
                        // curIdx is zero-based, so index 2 of 5 reads "Step 3 of 5". A step with
                        // min 7.6 adds " · 8 min".
                        curStep != null -> "Step ${curIdx + 1} of ${steps.size}" + (curStep.min?.let { " · ${Math.round(it)} min" } ?: "")
                        steps.isNotEmpty() -> "All ${steps.size} steps ticked"
                        else -> "${Math.round(run.plannedMin)} min session"
                    }
                )
            }

            // The timer, sized to the screen.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The timer is the smaller of width minus 64 and 40% of the height, capped at 380
                // and floored at 190. On 400×800 dp that is min(336, 320) = 320 dp.
                val tSize = Math.round(max(190f, min(min(maxW - 64f, 0.40f * maxH), 380f))).toFloat()
                val shown = if (dl < 0) "+" + Time.countdown(-dl) else Time.countdown(dl)
                TimerFace(
                    store.settings.timerFace, prog.toFloat(), tSize.dp, shown,
                    if (run.pausedAt != null) "paused" else if (dl < 0) "over time" else "left",
                    if (cel) RingState.DONE else if (run.pausedAt != null) RingState.PAUSED else if (dl < 0) RingState.OVER else RingState.RUNNING, Modifier,
                    if (run.pausedAt != null) c.faint else c.coral, fullScreen = true, plannedMin = run.plannedMin
                )
            }

            // Ambient companion area: the step-drift offer, or Mo's line.
            Box(Modifier.fillMaxWidth().widthIn(max = 520.dp), contentAlignment = Alignment.TopStart) {
                // A non-null step from the store means the timer belongs to a different step than
                // the one now current. The offer replaces Mo's line until the user starts that
                // step or keeps the timer.
                val drift = store.stepToMoveTo()
                if (drift != null) {
                    CompactCard {
                        Text(
                            "This timer is for “${run.stepTitle ?: run.title}”. You're on “${drift.title}” now.",
                            color = c.ink, fontSize = 15.sp, textAlign = TextAlign.Center
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            MoButton("Start this step", { Feel.start(); store.moveTimerToStep() }, small = true, icon = I.play, weight = W.FILL)
                            MoButton("Keep this timer", { store.keepTimerForStep() }, kind = Btn.QUIET, small = true)
                        }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // The call composes the reminder content, and its Boolean result, when
                        // true, hides Mo's row.
                        val reminder = Reminders(now, true)
                        // Mo appears only in "mise" mode, with no reminder shown and no
                        // celebration pending in the app. Other modes get only the plain paused
                        // text.
                        if (!reminder && run.mode == "mise" && app.celebrate == null) {
                            Row(
                                Modifier.fillMaxWidth().pressable({ Feel.tap(); app.open(Sheet.Stuck) }, scale = 0.98f)
                                    .semantics(mergeDescendants = true) { contentDescription = "Mo says: ${pep?.line ?: lineFor(prog, dl < 0, run.pausedAt != null)} Tap if you're stuck." },
                                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.Bottom
                            ) {
                                // Moods in priority order: proud while celebrating, sleepy when
                                // paused, wow when over time, then proud only for a fresh pep line
                                // and focused otherwise.
                                MoFace(52.dp, if (cel) MoMood.PROUD else if (run.pausedAt != null) MoMood.SLEEPY else if (over) MoMood.WOW else if (pep == null || !pep.fresh) MoMood.FOCUS else MoMood.PROUD)
                                SpeechBubble(
                                    if (run.pausedAt != null) "Paused. Your time is saved." else pep?.line ?: lineFor(prog, dl < 0, run.pausedAt != null),
                                    Modifier.weight(1f, fill = false), true
                                )
                            }
                        } else if (run.mode != "mise" && run.pausedAt != null) {
                            Text("Paused. Your time is saved.", Modifier.fillMaxWidth(), color = c.muted, textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // Controls
            Row(
                Modifier.fillMaxWidth().widthIn(max = 520.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Side buttons grow from 50 to 56 dp on screens at least 700 dp tall, matching
                    // the pause button's 72 to 84 dp step.
                    GlassRound(if (maxH >= 700f) 56 else 50, "Add 10 minutes", { Feel.tap(); store.extendSession(10.0) }) {
                        Text("+10", color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    // Ten more minutes on the same timer.
                    Text("More time", color = c.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }

                // The glowing pause / resume.
                val psz = if (maxH >= 700f) 84 else 72
                Box(contentAlignment = Alignment.Center) {
                    // The pulse ring grows from psz to psz + 24 dp while its alpha falls from 0.16
                    // to 0. It is skipped under reduced motion.
                    if (run.pausedAt != null && !reduce) {
                        Box(
                            Modifier.size((psz + pulse * 24f).dp).clip(CircleShape)
                                .background(c.coral.copy(alpha = (1f - pulse) * 0.16f))
                        )
                    }
                    Box(
                        Modifier.size(psz.dp).shadow(14.dp, CircleShape).clip(CircleShape)
                            .background(if (run.pausedAt != null) c.coral else c.ink)
                            .pressable({ if (run.pausedAt != null) { Feel.start(); store.resumeSession() } else store.pauseSession() }, scale = 0.92f)
                            .semantics { contentDescription = if (run.pausedAt != null) "Resume" else "Pause" },
                        contentAlignment = Alignment.Center
                    ) { PIcon(if (run.pausedAt != null) I.play else I.pause, W.FILL, 34.dp, if (run.pausedAt != null) c.onCoral else c.onInk) }
                }

                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.size((if (maxH >= 700f) 56 else 50).dp).shadow(8.dp, CircleShape, ambientColor = c.coral, spotColor = c.coral)
                            .clip(CircleShape).background(c.coral)
                            .pressable({
                                // While a celebration is running, taps do nothing, so a finish
                                // cannot be started twice.
                                if (!cel) {
                                    if (curStep != null && item != null) {
                                        // Ticking the current step makes the next recomposition
                                        // pick the following unticked step as current.
                                        store.toggleStep(item.id, curStep.id)
                                        Feel.done()
                                        val next = curIdx + 1
                                        // next is the 1-based number of the step just ticked,
                                        // taken from the list as it was before the toggle. Ticking
                                        // index 0 of 3 cheers "Step 1 done!", and ticking the last
                                        // step cheers "All steps done!".
                                        app.cheer(if (next < steps.size) "Step $next done!" else "All steps done!")
                                    } else if (item != null) {
                                        // This branch is reached only when the item has no
                                        // unticked step left, so Done finishes the whole task.
                                        cel = true
                                        Feel.done()
                                        app.cheer()
                                        // The wait lets the cheer and the done ring show before the
                                        // task finishes and the screen closes; cel clears last.
                                        scope.launch { focusViewDelayedFinish(app, item.o, celState) }
                                    }
                                }
                            }, scale = 0.92f)
                            .semantics { contentDescription = if (curStep != null) "Step done" else "Done" },
                        contentAlignment = Alignment.Center
                    ) {
                        PIcon(I.check, W.BOLD, 24.dp, Color.White)
                    }
                    Text(if (curStep != null) "Step done" else "Done", color = c.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // Links
            Row(
                Modifier.fillMaxWidth().widthIn(max = 520.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
            ) {
                // The split and finish links need both an item and a current step. Without a step,
                // finishing goes through the Done button instead.
                if (item != null && curStep != null) {
                    LinkBtn("Make it smaller") { app.open(Sheet.Split(item.id, curStep.id)) }
                    // Uses the same guarded finish as the Done button, so the finish coroutine
                    // runs at most once while cel stays true.
                    LinkBtn("Finish task") {
                        if (!cel) {
                            cel = true
                            Feel.done()
                            app.cheer()
                            scope.launch { focusViewDelayedFinish(app, item.o, celState) }
                        }
                    }
                }
                LinkBtn("I'm stuck") { app.open(Sheet.Stuck) }
                LinkBtn("Switch") {
                    // The session is ended before the item is moved and the screen minimised.
                    store.endSession("switched")   // ends the running session
                    item?.let { store.moveTo(it.id, "next", true) }
                    app.focusFull = false
                }
            }
        }
    }
}

/** Mo's line for the share of the session that is left. */
private fun lineFor(s: Double, over: Boolean, paused: Boolean): String = when {
    // Checks run top down, so paused beats over time, and each threshold on the remaining fraction
    // s only catches what the earlier ones passed. s = 0.5 misses 0.9 and 0.55 and gives the
    // halfway line.
    paused -> "Paused. Your time is saved."
    over -> "Over time, no rush. Done, more time, or switch?"
    s > 0.9 -> "I'm here. Just the first bit."
    s > 0.55 -> "Steady. You're in it now."
    s > 0.45 -> "Halfway. You're doing it."
    s > 0.12 -> "Keep going. The smaller version counts too."
    else -> "A few minutes left. Find a stopping point."
}

/**
 * A circular translucent button whose size is an Int in dp. Its label is the only accessibility
 * text, because the content is usually an icon.
 */
@Composable
private fun GlassRound(size: Int, label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    val c = Mo.c
    Box(
        Modifier.size(size.dp).shadow(4.dp, CircleShape).clip(CircleShape)
            .background(c.card.copy(alpha = 0.85f))
            .border(1.dp, c.line, CircleShape)
            .pressable(onClick, scale = 0.92f)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
private fun LinkBtn(text: String, onClick: () -> Unit) {
    // pressable comes before the padding, so the tappable area includes the 8×9 dp padding, and
    // the minimum height keeps it at least 36 dp tall.
    Text(
        text,
        Modifier.heightIn(min = 36.dp).clip(RoundedCornerShape(12.dp))
            .pressable(onClick).padding(horizontal = 8.dp, vertical = 9.dp),
        color = Mo.c.coralInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
    )
}

/** Card for the "this timer was for another step" offer. */
@Composable
private fun CompactCard(content: @Composable () -> Unit) {
    val c = Mo.c
    // Full width with a soft coral fill, it stacks its content centred with 6 dp gaps.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.coralSoft).padding(12.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}
