/*
 * Combines a local and a remote app-state object into one, and reduces a state to a short hash
 * string. merge copies top-level scalars itself and sends each collection in COLLECTIONS through
 * mergeList. It then reconciles settings key by key before patching a few nested objects. No state
 * is kept between calls.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.floor

/** Sync merge of two full states. Records merge by id: newer updatedAt wins,
 *  on a tie a tombstone beats a live record, and tombstones older than
 *  TOMBSTONE_DAYS are dropped. Scalar settings merge per field by their stamps. */
object Merge {
    /**
     * 730 days is 63,072,000,000 ms; only tombstones whose updatedAt falls before now minus this
     * span are dropped.
     */
    private const val TOMBSTONE_DAYS = 730L
    /**
     * A missing updatedAt becomes NaN, and every comparison with NaN is false, so such a record
     * never displaces an existing one and is never pruned as old.
     */
    private fun upd(r: JsonObject) = r.num("updatedAt") ?: Double.NaN
    private fun dead(r: JsonObject) = r.bool("deleted") == true

    fun mergeList(a: List<JsonObject>, b: List<JsonObject>, now: Long): List<JsonObject> {
        val map = LinkedHashMap<String, JsonObject>()
        for (r in a + b) {
            // An id that is not a string is keyed by its JSON text, and a missing id by
            // "undefined", so all id-less records collapse into one entry.
            val id = r.str("id") ?: r["id"]?.toString() ?: "undefined"
            val cur = map[id]
            // Because a is walked first, an exact tie with no tombstone difference keeps the
            // record from a; output order follows the first appearance of each id.
            if (cur == null || upd(r) > upd(cur) || (upd(r) == upd(cur) && dead(r) && !dead(cur))) {
                map[id] = r
            }
        }
        val cutoff = (now - TOMBSTONE_DAYS * 24 * 3600_000L).toDouble()
        return map.values.filter { !(dead(it) && upd(it) < cutoff) }
    }

    private fun latest(a: Double?, b: Double?) = when {
        a == null -> b
        b == null -> a
        else -> maxOf(a, b)
    }

    fun merge(local: JsonObject, remote: JsonObject, now: Long = System.currentTimeMillis()): JsonObject {
        val out = emptyData()
        val result = linkedMapOf<String, JsonElement>()
        // Remote is copied first, so local overwrites it on any shared top-level key.
        for ((k, v) in remote) if (k !in COLLECTIONS && k != "settings") result[k] = v
        for ((k, v) in local) if (k !in COLLECTIONS && k != "settings") result[k] = v
        result["version"] = jnum(maxOf(local.num("version") ?: 1.0, remote.num("version") ?: 1.0))
        for (c in COLLECTIONS) {
            result[c] = JsonArray(mergeList(local.objects(c), remote.objects(c), now))
        }
        val dset = out.obj("settings")!!
        val lS = dset + (local.obj("settings") ?: JsonObject(emptyMap()))
        val rS = dset + (remote.obj("settings") ?: JsonObject(emptyMap()))
        val s = linkedMapOf<String, JsonElement>()
        val stamps = linkedMapOf<String, JsonElement>()
        fun stampOf(r: JsonObject, k: String) =
            (r.obj("stamps")?.num(k)) ?: r.num("updatedAt") ?: Double.NaN
        for (k in (lS.keys + rS.keys)) {
            if (k == "stamps" || k == "updatedAt") continue
            val lT = lS.obj("stamps")?.num(k) != null
            val rT = rS.obj("stamps")?.num(k) != null
            // A side with an explicit stamp for k beats one without; otherwise remote wins only on
            // a strictly greater stamp, so ties and NaN keep local. Example: if local stamps
            // name=5 and remote has only updatedAt 9, the local name is kept with stamp 5.
            val takeR = if (lT != rT) rT else stampOf(rS, k) > stampOf(lS, k)
            (if (takeR) rS else lS)[k]?.let { s[k] = it }
            stamps[k] = jnum(if (lT != rT) (if (rT) stampOf(rS, k) else stampOf(lS, k)) else jsMax(stampOf(rS, k), stampOf(lS, k)))
        }
        val lMeals = lS.obj("meals")?.obj("ate"); val rMeals = rS.obj("meals")?.obj("ate")
        (s["meals"] as? JsonObject)?.let { meals ->
            if (lMeals != null && rMeals != null) {
                // When both sides have meals.ate, an equal day unions the got lists without
                // duplicates; otherwise the lexically larger day string wins whole.
                val lDay = lMeals.str("day") ?: ""; val rDay = rMeals.str("day") ?: ""
                s["meals"] = meals + JsonObject(mapOf("ate" to (if (lDay == rDay) {
                    val got = (lMeals.arr("got") ?: JsonArray(emptyList())).toMutableSet()
                    got.addAll(rMeals.arr("got") ?: JsonArray(emptyList()))
                    JsonObject(mapOf("day" to JsonPrimitive(lDay), "got" to JsonArray(got.toList())))
                } else if (lDay > rDay) lMeals else rMeals)))
            }
        }
        (s["care"] as? JsonObject)?.let { c ->
            s["care"] = c.with(
                "lastWater" to latest(lS.obj("care")?.num("lastWater"), rS.obj("care")?.num("lastWater")),
                "lastWalk" to latest(lS.obj("care")?.num("lastWalk"), rS.obj("care")?.num("lastWalk")))
        }
        (s["mo"] as? JsonObject)?.let { mo ->
            val a = lS.obj("mo")?.num("seen"); val b = rS.obj("mo")?.num("seen")
            // seen is only written when at least one side has it.
            if (a != null || b != null) s["mo"] = mo.with("seen" to latest(a, b))
        }
        s["stamps"] = JsonObject(stamps)
        s["updatedAt"] = jnum(jsMax(lS.num("updatedAt") ?: Double.NaN, rS.num("updatedAt") ?: Double.NaN))
        // Nested objects are filled in with the defaults for any missing keys.
        s["nudges"] = (dset.obj("nudges")!!) + JsonObject((s["nudges"] as? JsonObject)?.toMap() ?: emptyMap())
        s["share"] = (dset.obj("share")!!) + JsonObject((s["share"] as? JsonObject)?.toMap() ?: emptyMap())
        result["settings"] = JsonObject(s)
        return JsonObject(result)
    }

    /** Formats a number the way a JS string template does
     *  (undefined / integral / float). */
    private fun jsNumString(v: Double?): String = when {
        v == null -> "undefined"
        // Integral values below 1e21 print without a decimal part, e.g. 5.0 as 5.
        v == floor(v) && !v.isInfinite() && abs(v) < 1e21 -> v.toLong().toString()
        else -> v.toString()
    }

    fun fingerprint(d: JsonObject): String {
        var h = 0
        // Rolling base-31 hash on Int, which wraps silently on overflow.
        fun add(s: String) { for (ch in s) h = (h * 31 + ch.code) }
        for (c in COLLECTIONS) {
            // Sorting by id makes the hash independent of record order.
            val sorted = d.objects(c).sortedBy { it.str("id") ?: "" }
            add(c)
            for (r in sorted) {
                add("${r.str("id")}:${jsNumString(r.num("updatedAt"))}:${if (r.bool("deleted") == true) 1 else 0}")
            }
        }
        val s = d.obj("settings")
        // A settings value changed without touching updatedAt or stamps leaves the fingerprint
        // unchanged.
        add("s:${jsNumString(s?.num("updatedAt") ?: 0.0)}:${(s?.obj("stamps") ?: JsonObject(emptyMap()))}")
        return h.toString()
    }
}
