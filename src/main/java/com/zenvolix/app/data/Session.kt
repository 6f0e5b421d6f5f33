/*
 * Presents a focus session's JSON object through typed getters. Each getter returns a default or
 * null when its field is absent, so a partial record can still be read.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

// ── Wrapper accessors ──────────────────────────────────────────────────────────

@JvmInline
value class Session(val o: JsonObject) {
    val id: String get() = o.str("id") ?: ""
    val updatedAt: Double get() = o.num("updatedAt") ?: 0.0
    val deleted: Boolean get() = o.bool("deleted") == true
    val itemId: String get() = o.str("itemId") ?: ""
    val title: String get() = o.str("title") ?: "Focus"
    val area: String? get() = o.str("area")
    val mode: String get() = o.str("mode") ?: "solo"
    /**
     * An absent plan is read as 25 minutes.
     */
    val plannedMin: Double get() = o.num("plannedMin") ?: 25.0
    val estMin: Double? get() = o.num("estMin")
    val startedAt: Double get() = o.num("startedAt") ?: 0.0
    /**
     * A stored 0 is read as null, the same as a missing field, so zero means not yet ended.
     */
    val endedAt: Double? get() = o.num("endedAt")?.takeIf { it != 0.0 }
    val workedMin: Double? get() = o.num("workedMin")
    /**
     * A stored 0 is read as null, so zero means not paused.
     */
    val pausedAt: Double? get() = o.num("pausedAt")?.takeIf { it != 0.0 }
    val pausedMs: Double get() = o.num("pausedMs") ?: 0.0
    val pauses: Double get() = o.num("pauses") ?: 0.0
    val outcome: String? get() = o.str("outcome")
    val firstMin: Double? get() = o.num("firstMin")
    val stepId: String? get() = o.str("stepId")
    val stepTitle: String? get() = o.str("stepTitle")
    val adjusted: Boolean get() = o.bool("adjusted") == true
    val autoStopped: Double? get() = o.num("autoStopped")
}
