/*
 * Wraps a stored JsonObject as a value class and reads each field on every access, so fields it
 * does not name stay in the object untouched. Missing fields fall back to defaults such as an
 * empty id, kind "task" and lane "later".
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// ============================================================
// Item view over its stored JsonObject; fields are read on demand
// without flattening unknown ones.
// ============================================================

@JvmInline
value class Item(val o: JsonObject) {
    val id get() = o.str("id") ?: ""
    val updatedAt get() = o.num("updatedAt") ?: 0.0
    val deleted get() = o.bool("deleted") == true
    val title get() = o.str("title") ?: ""
    val icon get() = o.str("icon")
    val notes get() = o.str("notes")
    val kind get() = o.str("kind") ?: "task"
    val lane get() = o.str("lane") ?: "later"
    val area get() = o.str("area")
    val energy get() = o.str("energy")
    /**
     * An estimate of 0 reads as null, matching the zero-means-absent checks in Insights.
     */
    val estMin get() = o.num("estMin")?.takeIf { it != 0.0 }
    val plannedFor get() = o.str("plannedFor")
    val startAt get() = o.str("startAt")
    val dueOn get() = o.str("dueOn")
    val steps get() = o.objects("steps").map { Step(it) }
    /**
     * Checks for any step without building Step wrappers.
     */
    val hasSteps get() = o.arr("steps")?.any() == true
    val sort get() = o.num("sort") ?: 0.0
    val createdAt get() = o.num("createdAt") ?: 0.0
    val doneAt get() = o.num("doneAt")
    val driftedAt get() = o.num("driftedAt")
}
