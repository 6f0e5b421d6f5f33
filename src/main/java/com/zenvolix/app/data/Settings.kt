/*
 * Gives typed reads over a settings JsonObject, filling in a fixed default whenever a field is
 * absent. Each property re-reads the wrapped object through the str, num, obj and bool helpers on
 * every access.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

/** Wrapped view over a settings blob, with a default for each missing field. */
@JvmInline
value class Settings(val o: JsonObject) {
    val updatedAt: Double get() = o.num("updatedAt") ?: 0.0
    val name: String get() = o.str("name") ?: ""
    val wake: String get() = o.str("wake") ?: "08:00"
    val sleep: String get() = o.str("sleep") ?: "23:30"
    val nudgeBudget: Double get() = o.num("nudgeBudget") ?: 6.0
    val quietStart: String get() = o.str("quietStart") ?: "22:30"
    val quietEnd: String get() = o.str("quietEnd") ?: "07:30"
    /**
     * A missing nudges object becomes an empty one, so nudge() then returns its missingMeansOn
     * argument.
     */
    val nudges: JsonObject get() = o.obj("nudges") ?: JsonObject(emptyMap())

    /** Explicit flag wins; an absent key falls back to `missingMeansOn`. */
    fun nudge(k: String, missingMeansOn: Boolean = false): Boolean = nudges.bool(k) ?: missingMeansOn

    /**
     * These flags are false unless the key is explicitly true.
     */
    val onboarded: Boolean get() = o.bool("onboarded") == true
    val calm: Boolean get() = o.bool("calm") == true
    val meals: JsonObject? get() = o.obj("meals")
    val care: JsonObject? get() = o.obj("care")
    val pep: JsonObject? get() = o.obj("pep")
    val stamps: JsonObject? get() = o.obj("stamps")
    val currency: String get() = o.str("currency") ?: "INR"
    val sound: Boolean get() = o.bool("sound") == true
    val medsField: Boolean get() = o.bool("medsField") == true
    /**
     * Unlike the other flags, summary is on when absent and off only when explicitly false.
     */
    val summary: Boolean get() = o.bool("summary") != false
    val timerFace: String get() = o.str("timerFace") ?: "ring"
    val travelMin: Double get() = o.num("travelMin") ?: 20.0
    val icsUrl: String? get() = o.str("icsUrl")
}
