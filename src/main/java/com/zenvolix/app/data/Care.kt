package com.zenvolix.app.data

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonObject

object Care {

    private const val BREAK_MS = 10 * 60_000.0

    val DEFAULTS = mapOf(
        "walk" to true, "walkAfterMin" to 90,
        "water" to true, "waterEveryHours" to 2,
    )

    data class C(
        val walk: Boolean, val walkAfterMin: Double,
        val water: Boolean, val waterEveryHours: Double,
        val lastWalk: Double?, val lastWater: Double?,
    )

    fun of(s: Settings): C {
        val c = s.care
        return C(
            walk = c?.bool("walk") ?: true,
            walkAfterMin = c?.num("walkAfterMin") ?: 90.0,
            water = c?.bool("water") ?: true,
            waterEveryHours = c?.num("waterEveryHours") ?: 2.0,
            lastWalk = c?.num("lastWalk"),
            lastWater = c?.num("lastWater"),
        )
    }

    /** Care settings (defaults filled in) with `lastWater` set to `now`. */
    fun withWater(s: Settings, now: Long): JsonObject =
        (toJson(DEFAULTS) as JsonObject).plus(s.care ?: JsonObject(emptyMap())).with("lastWater" to now)
    /** Care settings (defaults filled in) with `lastWalk` set to `now`. */
    fun withWalk(s: Settings, now: Long): JsonObject =
        (toJson(DEFAULTS) as JsonObject).plus(s.care ?: JsonObject(emptyMap())).with("lastWalk" to now)

    /**
     * Uninterrupted focus streak ending at `now`, in ms. Walks non-deleted sessions started in the
     * last 12 hours newest→oldest; a running session counts up to `now`. A gap of ≥ 10 min closes
     * the streak (and never counts), as does a session paused for ≥ 10 min; overlapping/touching
     * sessions join. `since` is a floor on the counted start times.
     */
    fun focusStreakMs(sessions: List<Session>, now: Double, since: Double = 0.0): Double {
        val sinceTs = now - 12 * 3_600_000.0
        val list = sessions
            .filter { !it.deleted && it.startedAt > sinceTs }
            .sortedByDescending { it.startedAt }
        var end = now; var ms = 0.0
        for (s in list) {
            val timerPaused = s.endedAt == null && s.pausedAt != null
            // A running timer paused for 10+ minutes is a break. It ends the streak without being
            // counted.
            if (timerPaused && now - s.pausedAt!! >= BREAK_MS) break
            val sEnd = min(s.endedAt ?: s.pausedAt ?: now, end)
            // `end` is the start of the newer session, or `now`. A gap of 10+ minutes ends the
            // streak.
            if (end - sEnd >= BREAK_MS) break
            val start = max(s.startedAt, since)
            if (sEnd <= start) break
            // Paused time is subtracted only when the whole session is counted, because it can't
            // be split at the `since` cut.
            val dur = sEnd - start - if (start == s.startedAt) s.pausedMs else 0.0
            // For example, sessions of 20 and 25 minutes with a 5-minute gap give 45 minutes.
            ms += max(0.0, dur); end = s.startedAt
            if (s.startedAt <= since) break
        }
        return ms
    }

    /** Is `t` inside awake hours (wake time → sleep time minus a 30-min wind-down)? */
    fun awake(s: Settings, t: Long): Boolean {
        val now = Time.minutesOfDay(t)
        val wake = Time.hm(s.wake)
        val end = (Time.hm(s.sleep) - 30 + 1440) % 1440
        // Wake 07:00 and sleep 23:00 give awake 07:00–22:30. Sleep 01:00 gives an end of 00:30, so
        // the window wraps midnight.
        return if (end > wake) now in wake until end else (now >= wake || now < end)
    }
}
