package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

@JvmInline
value class RoutineStep(val o: JsonObject) {
    val id: String get() = str(o, "id") ?: ""
    val title: String get() = str(o, "title") ?: ""
    /**
     * Missing minutes mean 1; fractions truncate, so 2.7 gives 2.
     */
    val min: Int get() = (num(o, "min") ?: 1.0).toInt()
}
