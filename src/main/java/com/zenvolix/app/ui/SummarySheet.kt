/*
 * Builds an end-of-task summary from the store's finished sessions and shows it in a sheet with an
 * animated progress ring, stat tiles, a tip and follow-up buttons. summarize collects this item's
 * ended, non-deleted sessions and totals focus, pauses and planned time, plus day-wide totals.
 * SummarySheet runs it once per id and closes at once when it returns null. moTip chooses its
 * message from the focused-to-planned ratio. The Next button moves another task into "now", closes
 * the sheet and switches to the NOW tab.
 */
package com.zenvolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Time

/** Builds the summary from finished sessions. null if the item is gone or there was under a minute of focus. */
fun summarize(store: MiseStore, id: String): TaskSummary? {
    // A missing item returns null before any session is read.
    val item = store.item(id) ?: return null
    // Only sessions with endedAt set count. Sorting by startedAt makes first() the earliest start,
    // which later becomes the summary's start time.
    val real = store.sessions
        .filter { !it.deleted && it.itemId == id && it.endedAt != null }
        .sortedBy { it.startedAt }
    if (real.isEmpty()) return null
    val focused = real.sumOf { it.workedMin ?: 0.0 }
    // A null workedMin counts as 0, so 0.6 total minutes still returns null.
    if (focused < 1) return null
    // The item's estimate wins. Otherwise each session gives firstMin, or plannedMin when firstMin
    // is null. For example, firstMin 20 and (null, 25) give 45.
    val planned = item.estMin ?: real.sumOf { it.firstMin ?: it.plannedMin }
    // Null when the item has no steps, and the tile then shows a dash. Otherwise this is (done,
    // total), such as 2 to 5.
    val steps = item.steps.takeIf { it.isNotEmpty() }?.let { it.count { s -> s.done } to it.size }
    val today = store.today()
    // Counts items across the whole store, not just this one, that sit in "done" with a doneAt on
    // today's day key.
    val doneToday = store.items.count { it.lane == "done" && it.doneAt != null && Time.dayKey(it.doneAt!!) == today }
    // Sums across all items and keys each session by the day it started, not the day it ended.
    val focusedToday = store.sessions
        .filter { !it.deleted && it.endedAt != null && Time.dayKey(it.startedAt) == today }
        .sumOf { it.workedMin ?: 0.0 }
    // Summed pause milliseconds become rounded minutes: 90000 gives 1.5, which rounds to 2. The
    // end time prefers the item's doneAt. Otherwise it uses the endedAt of the last session in
    // start order, which the filter guarantees is non-null.
    return TaskSummary(
        item, focused, planned,
        pausedMin = Math.round(real.sumOf { it.pausedMs } / 60000.0),
        pauses = real.sumOf { it.pauses }.toInt(),
        steps = steps,
        start = real.first().startedAt.toLong(), end = (item.doneAt ?: real.last().endedAt!!).toLong(),
        doneToday = doneToday, focusedToday = focusedToday,
    )
}

/** Mo's tip comparing the focused time with the plan. */
private fun moTip(focused: Double, planned: Double): String {
    // A plan of zero or less gets a fixed line, which avoids a meaningless ratio.
    if (planned <= 0) return "Done is done. That's the whole job."
    // There is a 20% band around the plan. With 30 planned, more than 36 takes the first branch
    // and less than 24 the second. Anything from 24 to 36 falls to else.
    return when {
        focused > planned * 1.2 -> "You guessed ${Time.dur(planned)}, it took ${Time.dur(focused)}. Totally normal. I'll plan a bit more next time."
        focused < planned * 0.8 -> "Faster than you thought: ${Time.dur(focused)} instead of ${Time.dur(planned)}. Nice."
        else -> "Right about as long as you guessed. Great planning."
    }
}

@Composable
fun SummarySheet(id: String) {
    val app = LocalApp.current
    val store = app.store
    val c = Mo.c
    // Keyed on id only, so store changes while the sheet is open are not picked up.
    val data = remember(id) { summarize(store, id) }
    // Closing and returning here means nothing below is composed for a null summary.
    if (data == null) { app.close(); return }
    val area = areaColor(data.item.area)

    val ringAnim = remember { Animatable(0f) }
    // Runs once when the sheet enters composition and animates 0 to 1 over 900 ms. This scales the
    // arc's sweep so the ring fills in.
    LaunchedEffect(Unit) { ringAnim.animateTo(1f, tween(900)) }

    MoSheet(title = "Nicely done", onClose = app::close) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MoFace(64.dp, MoMood.HAPPY, false)
            Column {
                Text("You finished", style = T.tiny, color = c.muted)
                Text(data.item.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = c.ink)
            }
        }

        // Focus ring (planned vs real)
        Box(
            Modifier.fillMaxWidth().semantics {
                contentDescription = "Focused ${Time.dur(data.focused)}" +
                    if (data.planned > 0) " of ${Time.dur(data.planned)} planned" else ""
            },
            contentAlignment = Alignment.Center,
        ) {
            // Capped at 1, so an overrun draws a full ring. 15 of 30 gives 0.5, a 180° sweep,
            // while 45 of 30 gives 1. With no plan the ring is always full.
            val frac = if (data.planned > 0) (data.focused / data.planned).coerceAtMost(1.0).toFloat() else 1f
            Canvas(Modifier.size(170.dp)) {
                val stroke = 12.dp.toPx()
                // Subtracting a full stroke width from the half-size keeps the centred stroke
                // inside the 170 dp canvas with a margin.
                val r = size.minDimension / 2f - stroke
                drawCircle(c.fill, r, center, style = Stroke(stroke))
                // The arc starts at -90°, the top, and sweeps clockwise in the item's area colour.
                drawArc(
                    area, -90f, 360f * frac * ringAnim.value, false,
                    topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
            // Placed in the same centred Box, so the text sits inside the ring.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(Time.dur(data.focused), fontSize = 26.sp, fontWeight = FontWeight.Bold, color = c.ink)
                Text(
                    if (data.planned > 0) "of ${Time.dur(data.planned)} planned" else "focused",
                    style = T.small, color = c.muted,
                )
            }
        }

        // Stats tiles, two per row
        val stats = listOf(
            "Focused" to Time.dur(data.focused),
            "From – to" to "${Time.clock(data.start)} – ${Time.clock(data.end)}",
            "Breaks" to (if (data.pauses > 0) "${data.pauses} ${if (data.pauses == 1) "break" else "breaks"}${if (data.pausedMin > 0) " · ${Time.dur(data.pausedMin)}" else ""}" else if (data.pausedMin > 0) Time.dur(data.pausedMin) else "None"),
            "Steps" to (data.steps?.let { "${it.first} of ${it.second}" } ?: "—"),
        )
        // Four stats chunk into two rows of two. The Breaks value gives the count with singular or
        // plural, plus paused time when pausedMin > 0. It shows the paused time alone when there
        // were no pauses, and "None" when both are zero.
        stats.chunked(2).forEach { pair ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) splits each row's width evenly between its tiles.
                pair.forEach { (k, v) ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(c.card).padding(14.dp),
                    ) {
                        Text(k, style = T.tiny, color = c.muted)
                        Text(v, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = c.ink)
                    }
                }
            }
        }

        // Mo's tip
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.greenSoft).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PIcon("Sparkle", W.FILL, 18.dp, c.greenInk)
            Text(moTip(data.focused, data.planned), fontSize = 15.sp, color = c.ink)
        }

        Text(
            "Today so far: ${data.doneToday} done · ${Time.dur(data.focusedToday)} focused",
            style = T.tiny, color = c.muted, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // Next up: another task in "now", otherwise the first one in "next".
        val next = store.lane("now").firstOrNull { it.id != data.item.id }
            ?: store.lane("next").firstOrNull()
        // Titles longer than 34 characters are cut to 33 plus an ellipsis. The click moves n into
        // "now", then closes the sheet before switching tabs.
        next?.let { n ->
            MoButton(
                "Next: ${if (n.title.length > 34) "${n.title.take(33)}…" else n.title}",
                onClick = { store.moveTo(n.id, "now"); Feel.tap(); app.close(); app.go(Tab.NOW) },
                big = true, fill = true,
                icon = I.play, weight = W.FILL,
            )
        }
        // With a next task this is a ghost secondary action. Without one it becomes the accent
        // primary button labelled "Done for now".
        MoButton(
            if (next != null) "Take a breather" else "Done for now",
            onClick = app::close,
            kind = if (next != null) Btn.GHOST else Btn.ACCENT,
            fill = true,
        )

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Writes summary = false to settings, closes the sheet, and tells the user where to
            // re-enable summaries.
            MoButton("Don't show these", { store.setSettings(mapOf("summary" to false)); app.close(); app.toast("Summaries off. Turn them back on in You → Settings.") }, kind = Btn.QUIET, small = true)
        }
    }
}
