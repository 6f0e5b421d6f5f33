/*
 * Reads step fields from JSON, with defaults.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

@JvmInline
value class Step(val o: JsonObject) {
    val id: String get() = o.str("id") ?: ""
    val title: String get() = o.str("title") ?: ""
    /**
     * A stored 0 reads as null, the same as a missing key.
     */
    val min: Double? get() = o.num("min")?.let { if (it == 0.0) null else it }
    val done: Boolean get() = o.bool("done") == true
}
