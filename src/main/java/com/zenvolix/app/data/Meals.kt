/*
 * Works out a day's meal times from the settings, falling back to defaults, and sorts them by
 * time. Ticks are stored as an "ate" object holding a day key and a list of meal ids. `withAte`
 * writes that list, and both `mealsFor` and `missed` read it back.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Meals: three anchors (breakfast/lunch/dinner), default on,
 *  self‑reported; the ticked list resets each day. */
object Meals {
    private val IDS = listOf("breakfast", "lunch", "dinner")
    private val NAME = mapOf("breakfast" to "Breakfast", "lunch" to "Lunch", "dinner" to "Dinner")

    val DEFAULTS: Map<String, Any> = mapOf(
        "on" to true, "breakfast" to "09:00", "lunch" to "13:30", "dinner" to "20:30"
    )

    data class Meal(val id: String, val name: String, val time: String, val at: Long, val ate: Boolean)

    /**
     * A missing meals object or a missing "on" key both count as enabled.
     */
    fun on(s: Settings): Boolean = s.meals?.bool("on") ?: true

    /**
     * The id must be one of the default keys, because only those have a fallback time.
     */
    fun time(s: Settings, id: String): String =
        (s.meals?.str(id)) ?: DEFAULTS[id] as String

    fun mealsFor(s: Settings, day: String): List<Meal> {
        if (!on(s)) return emptyList()
        val ate = s.meals?.obj("ate")
        // Ticks stored under another day are ignored, which gives the daily reset without ever
        // clearing the stored list.
        val got = if (ate?.str("day") == day) {
            ate.arr("got")?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
        } else emptyList()
        return IDS.map { id ->
            val s2 = time(s, id)
            var at = Time.at(day, s2)
            // Meals set before wake time belong to the following calendar day
            if (Time.hm(s2) < Time.hm(s.wake)) at += 86_400_000L
            Meal(id, NAME[id]!!, s2, at, got.contains(id))
        }.sortedBy { it.at }
    }

    fun withAte(s: Settings, id: String, ate: Boolean, day: String): JsonObject {
        // Defaults sit underneath the stored values, so the result has every default key and
        // stored values win.
        val base = (toJson(DEFAULTS) as JsonObject) + (s.meals ?: JsonObject(emptyMap()))
        val cur = base.obj("ate")
        val got = if (cur?.str("day") == day)
            cur.arr("got")?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
        else emptyList()
        // `distinct` stops a repeated tick from adding the same id twice, and unticking removes
        // every copy of it.
        val newGot = if (ate) (got + id).distinct() else got.filter { it != id }
        // Returns the whole meals object for the caller to store, and ticks from any older day are
        // dropped.
        return base.with("ate" to mapOf("day" to day, "got" to JsonArray(newGot.map { JsonPrimitive(it) })))
    }

    /** The latest started meal if it is unticked and less than 4h past its time; otherwise null. */
    fun missed(s: Settings, now: Long): Meal? {
        // Only meals whose time has already passed are considered, and the last of them in time
        // order is taken.
        val m = mealsFor(s, Time.dayKey(now)).lastOrNull { it.at <= now } ?: return null
        // For example, an unticked lunch at 13:30 is reported until just before 17:30 and gives
        // null from then on.
        return if (!m.ate && now >= m.at && now < m.at + 4 * 3_600_000L) m else null
    }
}
