package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

// ── Wrapper accessors ──────────────────────────────────────────────────────────

@JvmInline
value class Session(val o: JsonObject) {
    val id: String get() = str(o, "id") ?: ""
    val updatedAt: Double get() = num(o, "updatedAt") ?: 0.0
    val deleted: Boolean get() = bool(o, "deleted") == true
    val itemId: String get() = str(o, "itemId") ?: ""
    val title: String get() = str(o, "title") ?: "Focus"
    val area: String? get() = str(o, "area")
    val mode: String get() = str(o, "mode") ?: "solo"
    /**
     * A missing plan falls back to 25 minutes, the same default Replies.apply uses for starts.
     */
    val plannedMin: Double get() = num(o, "plannedMin") ?: 25.0
    val estMin: Double? get() = num(o, "estMin")
    val startedAt: Double get() = num(o, "startedAt") ?: 0.0
    /**
     * A stored 0 reads as not ended, the same as a missing field.
     */
    val endedAt: Double? get() = num(o, "endedAt")?.takeIf { it != 0.0 }
    val workedMin: Double? get() = num(o, "workedMin")
    /**
     * A stored 0 reads as not paused, and Replies.apply treats null here as an active session.
     */
    val pausedAt: Double? get() = num(o, "pausedAt")?.takeIf { it != 0.0 }
    val pausedMs: Double get() = num(o, "pausedMs") ?: 0.0
    val pauses: Double get() = num(o, "pauses") ?: 0.0
    val outcome: String? get() = str(o, "outcome")
    val firstMin: Double? get() = num(o, "firstMin")
    val stepId: String? get() = str(o, "stepId")
    val stepTitle: String? get() = str(o, "stepTitle")
    val adjusted: Boolean get() = bool(o, "adjusted") == true
    val autoStopped: Double? get() = num(o, "autoStopped")
}
