package com.zenvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Time

// Body of the "Up next" card: the item being done now, queued tasks, scheduled tasks and the add-task row.
@Composable
private fun ColumnScope.UpNextCard(
    store: MiseStore, mode: Int, shown: List<Item>, showAll: MutableState<Boolean>, colors: MoColors,
    soon: List<Item>, scheduledOpen: MutableState<Boolean>, appState: AppState, nowMs: Long, today: String,
) {
    CardHeader("Up next")
    Gap(6.dp)

    store.nowItem?.let { DoingNow(it, nowMs) }

    // A mode of 1 shows 2 rows and any other mode shows 3. For example, 5 queued items in mode 1
    // show 2 rows and "3 more hidden".
    val show = if (mode == 1) 2 else 3
    val visible = if (showAll.value) shown else shown.take(show)
    // The empty state appears only when nothing is queued and nothing is in progress.
    if (shown.isEmpty() && store.nowItem == null)
        EmptyState(MoMood.SLEEPY, "Nothing queued", "Tap + to add a task, or bring one up from Later.")

    // The first row gets a divider only when the DoingNow block sits above it. Later rows always
    // get one.
    visible.forEachIndexed { i, it ->
        TaskRow(it, rowMeta(store, it, today), divider = i > 0 || store.nowItem != null,
            onClick = { openItem(appState, it) }) {
            PlayBtn("Start ${it.title}") { startItem(store, it, appState) }
        }
    }
    // The toggle appears only when the list exceeds the limit. Expanded, it lists every queued
    // item.
    if (shown.size > show) {
        Hairline()
        Text(
            if (showAll.value) "Show fewer"
            else if (mode == 1) "${shown.size - show} more hidden for a gentle day · Show"
            else "Show ${shown.size - show} more",
            Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { showAll.value = !showAll.value }
                .padding(top = 12.dp),
            color = colors.muted, fontSize = 15.sp, textAlign = TextAlign.Center,
        )
    }

    // Scheduled items join Up next when their day arrives.
    if (soon.isNotEmpty()) {
        Hairline()
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clickable { Feel.tap(); scheduledOpen.value = !scheduledOpen.value }
                .semantics { stateDescription = if (scheduledOpen.value) "Expanded" else "Collapsed" }
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Eyebrow("Scheduled · ${soon.size}", Modifier.weight(1f))
            PIcon(if (scheduledOpen.value) I.Up else I.Down, W.BOLD, 16.dp, colors.muted)
        }
        if (scheduledOpen.value) {
            soon.forEachIndexed { i, it ->
                val d = Time.parseIso(it.startAt!!)
                // The label pairs the day, relative to today, with the clock time of startAt.
                TaskRow(it, "${Time.prettyDay(Time.dayKey(d), today)} · ${Time.clock(d)}",
                    divider = i > 0, onClick = { openScheduledItem(appState, it) })
            }
            Text("Each joins Up next on its day.",
                Modifier.padding(start = 16.dp, bottom = 8.dp), color = colors.muted, style = T.tiny)
        }
    }

    // Add-a-task row at the bottom of the card.
    Hairline()
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clickable { Feel.tap(); appState.open(Sheet.Add) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(colors.coralSoft), contentAlignment = Alignment.Center) {
            PIcon(I.Plus, W.BOLD, 18.dp, colors.coralInk)
        }
        Text("Add a task", color = colors.coralInk, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}
