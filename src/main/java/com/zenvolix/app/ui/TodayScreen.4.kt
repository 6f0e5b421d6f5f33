package com.zenvolix.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Session
import com.zenvolix.app.data.Step
import com.zenvolix.app.data.Time
import kotlinx.serialization.json.JsonObject

/*
 * Draws the "doing now" card for the given item, showing its icon, title,
 * a pulsing dot while its session runs, and a status line.
 */
@Composable
private fun DoingNow(item: Item, now: Long) {
    val app = LocalApp.current
    val c = Mo.c
    // A running session belongs to another item unless its itemId matches, so this card then reads
    // "Ready to start" and shows no dot.
    val active = app.store.running?.takeIf { it.itemId == item.id }
    val left = item.steps.count { !it.done }
    val status = when {
        active == null -> "Ready to start"
        // Paused is checked before the end time, so a paused session that has passed its end still
        // reads "Paused" rather than "Over time".
        active.pausedAt != null -> "Paused"
        MiseStore.sessionEnd(active, now.toDouble()) < now.toDouble() -> "Over time, no rush"
        else -> "Focusing until ${Time.clock(MiseStore.sessionEnd(active, now.toDouble()))}"
    }
    // Gives "1 step left" or "3 steps left"; with no unfinished steps the suffix is empty and only
    // the status shows.
    val steps = if (left > 0) " · $left step${if (left != 1) "s" else ""} left" else ""

    val pulse = rememberInfiniteTransition(label = "dot")
    // The value runs 0.35 to 1 over 1200 ms and back, a 2400 ms cycle, and is applied as alpha,
    // not size.
    val scale by pulse.animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), label = "pulse",
    )

    Row(
        Modifier
            .fillMaxWidth()
            .background(c.coralSoft)
            .clickable(onClickLabel = "Open it", role = Role.Button) { app.go(Tab.NOW) }
            .semantics(mergeDescendants = true) {
                contentDescription = "Doing now: ${item.title}. Open it"
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskIcon(item, 44.dp)
        Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot shows only while this item's session runs, never when paused or idle.
                if (active != null && active.pausedAt == null) {
                    val reduce = LocalReduceMotion.current
                    Box(
                        Modifier
                            .size(7.dp)
                            .alpha(
                                if (reduce) {
                                    1f
                                } else {
                                    scale
                                },
                            )
                            .clip(CircleShape)
                            .background(c.coral),
                    )
                }
                Text(
                    "DOING NOW",
                    color = c.coralInk,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.08.em,
                )
            }
            Text(
                item.title,
                style = T.rowTitle,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(status + steps, style = T.rowMeta, color = c.muted)
        }
        PIcon(I.chevron, W.BOLD, size = 16.dp, color = c.muted)
    }
}
