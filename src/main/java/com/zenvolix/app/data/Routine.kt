package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@JvmInline
value class Routine(val o: JsonObject) {
    val id: String get() = str(o, "id") ?: ""
    val deleted: Boolean get() = bool(o, "deleted") == true
    val name: String get() = str(o, "name") ?: "Routine"
    val at: String? get() = str(o, "at")
    /**
     * Accepts numbers or numeric strings, drops anything else and truncates decimals, so "3.0"
     * gives 3.
     */
    val days: List<Int> get() = arr(o, "days")?.mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt() } ?: emptyList()
    val steps: List<RoutineStep> get() = objects(o, "steps").map { RoutineStep(it) }
}
