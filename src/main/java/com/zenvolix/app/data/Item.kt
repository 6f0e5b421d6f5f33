package com.zenvolix.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// ============================================================
// Item view over its stored JsonObject; fields are read on demand
// without flattening unknown ones.
// ============================================================

@JvmInline
value class Item(val o: JsonObject) {
    val id get() = str(o, "id") ?: ""
    val updatedAt get() = num(o, "updatedAt") ?: 0.0
    /**
     * Only an explicit true marks the item deleted.
     */
    val deleted get() = bool(o, "deleted") == true
    val title get() = str(o, "title") ?: ""
    val icon get() = str(o, "icon")
    val notes get() = str(o, "notes")
    val kind get() = str(o, "kind") ?: "task"
    /**
     * Items without a lane count as "later", which suggestions include.
     */
    val lane get() = str(o, "lane") ?: "later"
    val area get() = str(o, "area")
    val energy get() = str(o, "energy")
    /**
     * A stored 0 reads as absent, the same as a missing estimate.
     */
    val estMin get() = num(o, "estMin")?.takeIf { it != 0.0 }
    val plannedFor get() = str(o, "plannedFor")
    val startAt get() = str(o, "startAt")
    val dueOn get() = str(o, "dueOn")
    val steps get() = objects(o, "steps").map { Step(it) }
    /**
     * Checks the raw array without building Step views.
     */
    val hasSteps get() = arr(o, "steps")?.any() == true
    val sort get() = num(o, "sort") ?: 0.0
    val createdAt get() = num(o, "createdAt") ?: 0.0
    val doneAt get() = num(o, "doneAt")
    val driftedAt get() = num(o, "driftedAt")
}
