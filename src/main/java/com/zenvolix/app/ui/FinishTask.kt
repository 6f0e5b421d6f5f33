package com.zenvolix.app.ui

import com.zenvolix.app.data.Item
import kotlinx.serialization.json.JsonObject

/** Completes the task (ending its timer as done), puts Focus away, and shows the summary when it's on. */
internal fun finishTask(ui: AppState, item: JsonObject, undoable: Boolean) {
    val store = ui.store
    val i = Item(item)
    val before = store.snapshot(i.id)
    store.complete(i.id)
    ui.focusFull = false
    if (store.settings.summary) ui.open(Sheet.Summary(i.id))
    if (undoable && before != null) ui.toast("Done: ${i.title}", "Undo") { store.restoreItem(i.id, before) }
}
