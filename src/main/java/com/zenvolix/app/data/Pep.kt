package com.zenvolix.app.data

import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Pep — gentle, positive prompts while you're mid mise.
 *
 * Deterministic by design: the same line for the same interval
 * (default 5 minutes), and step titles are clipped to 34 characters.
 *
 * candidates() layers local context on top of the generic pool:
 * your current step, how many steps you've done, today's completed
 * count and today's focused total, followed by the ANY pool.
 */
object Pep {
    /** One pep line with the interval it was picked for. */
    data class Line(val line: String, val slot: Long, val fresh: Boolean)

    /** Everything the candidate pool needs, all derivable from store. */
    data class Ctx(
        val workedMin: Double,
        val leftMin: Double,
        /** remainingMs/plannedMs, floored at 0. */
        val fraction: Double,
        val over: Boolean,
        // Context — null when there's nothing to reference yet.
        val step: String? = null,
        val stepsDone: Int? = null,
        val stepsTotal: Int? = null,
        val doneToday: Int? = null,
        val focusedTodayMin: Double? = null,
    )

    private val START = listOf(
        "You started. That's the hardest part, done.",
        "Just this. Nothing else needs you right now.",
        "I'm right here with you. Let's go.",
        "Tiny steps. We've got this."
    )

    private val ANY = listOf(
        "Still going. Quietly impressive.",
        "One small bit at a time. You're doing it.",
        "Your future self is already grateful.",
        "Shoulders down, jaw loose. Keep going.",
        "It doesn't have to be perfect. Just keep it moving.",
        "This is the part where it gets easier.",
        "Look at you, actually doing the thing.",
        "Steady wins. You're steady.",
        "Every minute here counts.",
        "Brain's warmed up now. Ride it."
    )

    /**
     * 32-bit FNV-1a over the string, wrapping via Int overflow,
     * returned as an unsigned value.
     */
    private fun hash(s: String): Long {
        /**
         * The offset basis is written as a Long literal, so toInt() is needed; it wraps to the
         * same 32 bits.
         */
        var h = 0x811c9dc5.toInt()
        for (ch in s) {
            h = h xor ch.code
            h *= 0x01000193
        }
        /**
         * Masking to 0..2^32-1 keeps the later modulo non-negative, so the index is always a valid
         * position in the pool.
         */
        return h.toLong() and 0xFFFFFFFFL
    }

    /**
     * 33 characters plus the ellipsis keeps a clipped title at exactly 34.
     */
    private fun clip(s: String): String = if (s.length > 34) s.take(33) + "…" else s

    /**
     * The candidate pool for this moment: over-time lines only when
     * over, otherwise the situational and context lines followed by ANY.
     */
    fun candidates(c: Ctx): List<String> {
        // Over time bypasses every other line, including ANY, so even and odd slots pick from
        // these two alone.
        if (c.over) return listOf(
            "Over time, no stress. Wrap up when it feels right.",
            "Still here? Find a good stopping point, then rest."
        )

        val pool = mutableListOf<String>()
        if (c.workedMin < 3) pool.addAll(START)
        // The minimum of 3 worked minutes keeps these lines from overlapping the START lines in a
        // short session.
        if (c.leftMin <= 5 && c.workedMin >= 3) {
            pool.add("Last few minutes. Find a good stopping point.")
            pool.add("Almost there. Finish strong, or finish soft. Both count.")
        }
        if (c.fraction <= 0.55 && c.fraction >= 0.42) {
            pool.add("Halfway! The second half always goes faster.")
            pool.add("Over the hump. Downhill from here.")
        }
        if (c.workedMin >= 45) {
            pool.add("${Time.dur(jsRound(c.workedMin))} of focus. That's a real stretch of work.")
        }

        // Context lines — only when there's something to reference.
        c.step?.let {
            pool.add("\u201C${clip(it)}\u201D is getting smaller every minute.")
            pool.add("You're in \u201C${clip(it)}\u201D. Stay with it.")
        }
        val sd = c.stepsDone ?: 0
        if (sd > 0 && (c.stepsTotal ?: 0) > 0) {
            pool.add("$sd of ${c.stepsTotal} steps done. Look at that.")
        }
        c.doneToday?.let {
            if (it > 0) pool.add("$it done today already. You're on a roll.")
        }
        c.focusedTodayMin?.let {
            if (it >= 30) pool.add("${Time.dur(it)} of focus today. That's a lot of showing up.")
        }

        // ANY must stay last: now() finds the personal lines by subtracting ANY.size from the pool
        // size.
        pool.addAll(ANY)
        return pool
    }

    /**
     * The line for a moment: slot = worked time floored to an
     * interval, picked deterministically from the seed and slot.
     * The line is fresh during the first 10s of its interval.
     */
    fun now(seed: Double, everyMin: Double, c: Ctx): Line {
        // Floored at one minute so a zero or negative setting can't make the slot division blow
        // up.
        val intervalMs = (everyMin.coerceAtLeast(1.0)) * 60000.0
        val workedMs = c.workedMin * 60000.0
        val slot = floor(workedMs / intervalMs).toLong()
        // On even slots, pick only from the lines before ANY when
        // there are any.
        val personalStart = candidates(c).size - ANY.size
        // When over time, personalStart is 2 - 10 = -8, so the full list is used.
        val pool = if (personalStart > 0 && slot % 2 == 0L)
            candidates(c).subList(0, personalStart) else candidates(c)
        // Whole seeds drop the ".0", so 42.0 hashes as "42:slot" rather than "42.0:slot".
        val seedKey = if (seed == floor(seed)) seed.roundToLong().toString() else seed.toString()
        val line = pool[(hash("$seedKey:$slot") % pool.size).toInt()]
        // Example with 5-minute intervals: 10.1 worked minutes is 606000 ms, which is slot 2, 6000
        // ms in, so the line is fresh.
        return Line(line, slot, (workedMs - slot * intervalMs) < 10000)
    }

    /**
     * The line from live store state: null unless a mise session is
     * running, not paused, and pep is on.
     */
    fun current(store: MiseStore, now: Double): Line? {
        val r = store.running ?: return null
        val p = store.settings.pep
        // A missing pep setting counts as on, every 5 minutes.
        val on = p?.bool("on") ?: true
        val everyMin = p?.num("everyMin") ?: 5.0
        if (r.pausedAt != null || r.mode != "mise" || !on) return null
        val item = store.item(r.itemId)
        val end = MiseStore.sessionEnd(r, now)
        val remainingMs = end - now
        val today = Time.dayKey(now)
        // The counts use takeIf so that zero becomes null and the matching line is skipped.
        val ctx = Ctx(
            workedMin = (now - r.startedAt - r.pausedMs) / 60000.0,
            leftMin = remainingMs / 60000.0,
            fraction = (remainingMs / (r.plannedMin * 60000.0)).coerceAtLeast(0.0),
            over = remainingMs < 0,
            step = item?.steps?.firstOrNull { !it.done }?.title,
            stepsDone = (item?.steps?.count { it.done } ?: 0).takeIf { it > 0 },
            stepsTotal = (item?.steps?.size ?: 0).takeIf { it > 0 },
            doneToday = Insights.winsToday(store, today).takeIf { it > 0 },
            focusedTodayMin = store.sessions
                .filter { !it.deleted && it.endedAt != null && Time.dayKey(it.startedAt) == today }
                .sumOf { it.workedMin ?: 0.0 }.takeIf { it > 0 },
        )
        // The session start is the seed, so one session gets one stable line per slot.
        return now(r.startedAt, everyMin, ctx)
    }
}
