/*
 * Draws the compact timer for the picture-in-picture window from the store's running session. With
 * no session it shows a proud face and a finished message; otherwise it works out the time left
 * against the session end and shows it in a ring, with the current step's title beneath.
 */
package com.zenvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvolix.app.MoApplication
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Time

/** The compact mini‑cooker that lives in the picture‑in‑picture window — just the runtime
 *  ring and what you're on. */
@Composable
fun PipTimer(application: MoApplication) {
    val c = Mo.c
    // The value is discarded; reading it subscribes this composable to application.data so it
    // recomposes whenever that data changes.
    application.data.collectAsState().value
    val now = rememberNow(1_000)
    val store = application.store
    val running = store.running
    BoxWithConstraints(
        Modifier.fillMaxSize().background(c.bg).padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The shorter edge sizes the face and ring so they fit whether the window is wide or tall.
        val side = minOf(maxWidth, maxHeight)
        if (running == null) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                MoFace(side * 0.5f, MoMood.PROUD, false)
                Text("Timer finished", color = c.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            return@BoxWithConstraints
        }
        val item = store.item(running.itemId)
        // The first step not yet done; null when the item is missing or every step is done.
        val step = item?.steps?.firstOrNull { !it.done }
        // Both end and now are in milliseconds, matching the plannedMin * 60_000 scaling below.
        val end = MiseStore.sessionEnd(running, now.toDouble())
        val left = end - now
        val paused = running.pausedAt != null
        // Share of planned time remaining, floored at 0 once overrun: plannedMin 10 with left
        // 150000 gives 150000 / 600000 = 0.25.
        val frac = maxOf(0.0, left / (running.plannedMin * 60_000.0)).toFloat()
        // An overrun shows as "+" and its size, so left -65000 formats 65000 with a leading "+".
        val time = if (left < 0) "+" + Time.countdown(-left)else Time.countdown(left)
        val label = step?.title ?: item?.title ?: running.title
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Paused wins over overrun for the caption, ring state and colour.
                TimerRing(
                    progress = frac, size = side * 0.78f, time = time,
                    sub = if (paused) "paused" else if (left < 0) "over" else "left",
                    state = if (paused) RingState.PAUSED else if (left < 0) RingState.OVER else RingState.RUNNING,
                    color = if (paused) c.faint else c.coral,
                )
            }
            Text(
                label, color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
