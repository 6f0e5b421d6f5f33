/*
 * Wraps a routine step's JSON object in accessors with fallback values.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

@JvmInline
value class RoutineStep(val o: JsonObject) {
    val id: String get() = o.str("id") ?: ""
    val title: String get() = o.str("title") ?: ""
    /**
     * Missing minutes default to 1, and fractions are truncated, so 2.7 gives 2.
     */
    val min: Int get() = (o.num("min") ?: 1.0).toInt()
}
