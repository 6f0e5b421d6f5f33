package com.zenvolix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Time
import kotlinx.serialization.json.JsonObject

private fun openTodayItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

private fun moveTodayItemToNow(store: MiseStore, item: JsonObject, state: AppState) {
    Feel.tap()
    store.moveTo(Item(item).id, "now")
    state.go(Tab.NOW)
}

private fun openUpNextItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

@Composable
private fun laterListContent(
    planned: List<JsonObject>,
    store: MiseStore,
    today: String,
    state: AppState
) {
    // Return early so an empty Later list shows only the empty state.
    if (planned.isEmpty()) {
        EmptyState(MoMood.HAPPY, "Later is empty", blurb = "Lovely.")
        return
    }
    planned.forEachIndexed { i, item ->
        TaskRow(
            item = item,
            meta = rowMeta(store, item, today),
            last = i > 0,
            onTap = remember(state, item) { { openLaterItem(state, item) } },
            trailing = {
                MoButton(
                    label = "Add to Up next",
                    onClick = remember(store, item, state) { { addLaterItemToUpNext(store, item, state) } },
                    btn = Btn.GHOST,
                    small = true,
                )
            }
        )
    }
}

private fun openLaterItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

private fun addLaterItemToUpNext(store: MiseStore, item: JsonObject, state: AppState) {
    Feel.tap()
    store.moveTo(Item(item).id, "next")
    state.toast("Added to Up next.")
}

@Composable
private fun doneListContent(done: List<JsonObject>, c: MoColors, state: AppState) {
    if (done.isEmpty()) {
        Text(
            "Tick a circle and it lands here. Tap it again to put it back.",
            style = T.small,
            color = c.muted,
            modifier = Modifier.padding(16.dp)
        )
    }
    done.forEachIndexed { i, item ->
        val doneAt = Item(item).doneAt!!
        TaskRow(
            item = item,
            meta = "Done at ${Time.clock(doneAt)}",
            last = i > 0,
            dimmed = true,
            onTap = remember(state, item) { { openDoneItem(state, item) } }
        )
    }
}

private fun openDoneItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

// Joins the available meta parts with a middle dot; null when there are none.
private fun rowMeta(store: MiseStore, item: JsonObject, today: String): String? {
    val spent = MiseStore.minutesWorked(store.sessions, Item(item).id)
    val steps = Item(item).steps
    // The order of this list is the order the parts appear in the meta line; time already worked
    // shows only when above zero.
    val parts = listOf(
        if (spent > 0) "${Time.dur(spent)} in" else null,
        MiseStore.taskMinutes(Item(item))?.let { Time.dur(it) },
        Item(item).dueOn?.let { "by ${Time.prettyDay(it, today)}" },
        Item(item).startAt?.let { iso ->
            val ts = Time.parseIso(iso)
            // An unparseable startAt gives NaN and is dropped; a start time shows only when it
            // falls on today's day key.
            if (!ts.isNaN() && Time.dayKey(ts) == today) "at ${Time.clock(ts)}" else null
        },
        if (steps.isNotEmpty()) "${steps.count { it.done }}/${steps.size} steps" else null
    )
    val text = parts.filterNotNull().joinToString(" · ")
    // When every part is null the joined text is empty, so null is returned and the row gets no
    // meta.
    return text.ifEmpty { null }
}
