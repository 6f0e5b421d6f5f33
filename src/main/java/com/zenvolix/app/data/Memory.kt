package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

/** One remembered entry: a subject plus a detail. */
@JvmInline
value class Memory(val o: JsonObject) {
    /**
     * A missing id reads as the empty string.
     */
    val id get() = o.str("id") ?: ""
    /**
     * Only a true "deleted" value marks a tombstone; a missing one counts as live.
     */
    val deleted get() = o.bool("deleted") == true
    /** Defaults to "fact" when unset. */
    val kind get() = o.str("kind") ?: "fact"
    val subject get() = o.str("subject") ?: ""
    val detail get() = o.str("detail") ?: ""
    val remindOn get() = o.str("remindOn")
    /** Falls back to updatedAt, then 0. */
    val createdAt get() = o.num("createdAt") ?: o.num("updatedAt") ?: 0.0
}
