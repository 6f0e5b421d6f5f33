/*
 * Wraps a stored routine's JSON object in read-only accessors that fill in defaults for missing
 * fields, such as the name "Routine".
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@JvmInline
value class Routine(val o: JsonObject) {
    val id: String get() = o.str("id") ?: ""
    val deleted: Boolean get() = o.bool("deleted") == true
    val name: String get() = o.str("name") ?: "Routine"
    val at: String? get() = o.str("at")
    /**
     * Days are parsed from each primitive's text as a number and truncated, so "2.0" gives 2.
     * Non-numeric entries are dropped.
     */
    val days: List<Int> get() = o.arr("days")?.mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt() } ?: emptyList()
    val steps: List<RoutineStep> get() = o.objects("steps").map { RoutineStep(it) }
}
