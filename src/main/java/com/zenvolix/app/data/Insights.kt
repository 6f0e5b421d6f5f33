/*
 * Derives planning figures from stored sessions and items without changing them. multipliers turns
 * qualifying sessions into per-area and "all" ratios of worked to estimated minutes, and realistic
 * applies one of them to a new estimate. suggestions keeps open, already-started items and ranks
 * them with score, using the energy level from energyToday. The last three functions count today's
 * wins and focused minutes and detect a return after a gap.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

// ============================================================
// Helpers: multipliers, realistic estimates, suggestions and daily
// stats — pure functions of the LOCAL store.
// ============================================================
object Insights {

    private const val MIN_SAMPLES = 4
    private val rank = mapOf("low" to 0, "med" to 1, "high" to 2)
    data class Multiplier(val key: String, val n: Int, val ratio: Double)

    private fun median(xsIn: List<Double>): Double {
        // Callers only pass buckets of at least MIN_SAMPLES, so the list is never empty; an even
        // count averages the two middle values, e.g. [1, 2, 3, 4] gives 2.5.
        val xs = xsIn.sorted(); val m = xsIn.size shr 1
        return if (xsIn.size % 2 == 1) xs[m] else (xs[m - 1] + xs[m]) / 2.0
    }

    // Median planned->actual ratio per area (+ "all" fallback). Needs >=4 samples.
    fun multipliers(sessions: List<Session>): List<Multiplier> {
        val buckets = LinkedHashMap<String, MutableList<Double>>()
        for (s in sessions) {
            val est = s.estMin ?: 0.0;
            val wrk = s.workedMin ?: 0.0
            // Only finished, unadjusted, manually stopped sessions with both durations count.
            val ok = !s.deleted && s.outcome == "done" && est != 0.0 && wrk != 0.0 &&
                    !s.adjusted && s.autoStopped == null
            if (!ok) continue
            // Clamping limits outliers, e.g. 60 worked against 10 estimated gives 6, which is
            // stored as 4.
            val ratio = (wrk / est).coerceIn(0.25, 4.0)
            // Each session feeds two buckets: its own area (or "other") and "all".
            for (k in listOf(s.area ?: "other", "all")) buckets.getOrPut(k) { ArrayList() }.add(ratio)
        }
        // The median is scaled by 10, passed through jsRound and divided back, keeping one decimal
        // place; buckets with the most samples come first.
        return buckets.filterValues { it.size >= MIN_SAMPLES }
            .map { (k, xs) -> Multiplier(k, xs.size, jsRound(median(xs) * 10.0) / 10.0) }
            .sortedByDescending { it.n }
    }

    // Multiplier-adjusted estimate rounded to 5 min; null without an estimate,
    // the plain estimate if no multiplier applies.
    fun realistic(estMin: Double?, area: String?, ms: List<Multiplier>): Double? {
        if (estMin == null || estMin == 0.0) return null
        val m = ms.firstOrNull { it.key == (area ?: "other") } ?: ms.firstOrNull { it.key == "all" }
        if (m == null) return estMin
        // Rounds to a 5-minute step, e.g. 30 min × 1.5 gives 45; 2 min × 0.25 rounds to 0, so the
        // plain estimate is returned.
        val r = jsRound(estMin * m.ratio / 5.0) * 5.0
        return if (r == 0.0) estMin else r
    }

    fun energyToday(checkin: JsonObject?): Int {
        val e = if (checkin != null) checkin.int("energy") else null
        return if (e != null && e in 1..3) e else 2
    }

    // Open items that have already started, best-scored first.
    fun suggestions(items: List<Item>, energy: Int, today: String, limit: Int = 3): List<Item> =
        items.filter { !it.deleted && (it.lane == "next" || it.lane == "later") &&
                (it.startAt == null || (Time.startDayOf(it.startAt!!) ?: "") <= today) }
            .sortedByDescending { score(it, energy, today) }
            .take(limit)

    // Pure fn of (item fields, energy, today).
    private fun score(it: Item, energyToday: Int, today: String): Double {
        // The "next" lane adds 100. Larger sort values lower the score slightly, which acts only
        // as a tie-breaker.
        var s = (if (it.lane == "next") 100.0 else 0.0) - it.sort / 1e13
        if (it.dueOn != null) {
            val d = Time.daysBetween(today, it.dueOn!!)
            // Items due within two days gain 60 - 10·d, e.g. due tomorrow gives +50 and three days
            // overdue gives +90.
            if (d <= 2) s += (60 - d * 10).toDouble()
        }
        val ir = rank[it.energy ?: "med"] ?: 1
        // On low energy, items rated low gain 30, med gain 15 and high lose 40. On high energy,
        // the shift gives 0, 8 or 16.
        if (energyToday == 1) s += ((2 - ir) * 15 - (if (ir == 2) 40 else 0)).toDouble()
        if (energyToday == 3) s += (ir shl 3).toDouble()
        val em = it.estMin ?: 0.0
        if (em == 0.0) return s
        if (em <= 10) s += if (energyToday == 1) 12 else 4
        return s
    }

    fun winsToday(store: MiseStore, today: String): Int =
        store.items.count { it.lane == "done" && it.doneAt?.let { d -> Time.dayKey(d) } == today }

    fun focusedTodayMin(store: MiseStore, today: String): Double =
        store.sessions.filter { !it.deleted && Time.dayKey(it.startedAt) == today }.sumOf { it.workedMin ?: 0.0 }

    fun welcomeBack(store: MiseStore, today: String): Boolean {
        val days = HashSet<String>()
        store.sessions.filter { !it.deleted }.forEach { days.add(Time.dayKey(it.startedAt)) }
        store.items.filter { it.lane == "done" }.mapNotNull { it.doneAt }.forEach { days.add(Time.dayKey(it)) }
        val last = days.filter { it < today }.sorted().lastOrNull() ?: return false
        // True only when today has activity and the previous active day was at least three days
        // earlier.
        return Time.daysBetween(last, today) >= 3 && days.contains(today)
    }
}
