package com.zenvolix.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.roundToLong

/**
 * Local-day engine. Times are epoch millis; everything "day-shaped" is computed in the
 * user's zone ([zone]), which is the system default unless replaced.
 */
object Time {
    /** Zone used for all local-day computations. */
    var zone: () -> ZoneId = { ZoneId.systemDefault() }

    /** YYYY-MM-DD for a timestamp in the local zone. */
    fun dayKey(ms: Double): String = dayKey(ms.toLong())
    fun dayKey(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate().toString()

    /** Parse a YYYY-MM-DD key to a LocalDate (timezone-free arithmetic). */
    fun parseDay(key: String): LocalDate =
        runCatching { LocalDate.parse(key) }.getOrElse { LocalDate.now(zone()) }

    /** Lead time label. Returns "now" or "in X min" / "in X h". */
    fun until(ms: Double): String {
        val min = Math.round(ms / 60000.0).toInt()
        if (min <= 0) return "now"
        if (min < 60) return "in $min min"
        // Hours to one decimal, dropping ".0"
        val r = Math.round(min / 6.0) / 10.0 // (min/60) rounded to 1dp
        val h = if (r % 1.0 == 0.0) r.toInt().toString() else r.toString()
        return "in $h h"
    }

    fun addDays(key: String, n: Int): String = parseDay(key).plusDays(n.toLong()).toString()

    /**
     * Positive when b is after a.
     */
    fun daysBetween(a: String, b: String): Int = ChronoUnit.DAYS.between(parseDay(a), parseDay(b)).toInt()

    /** Minutes since local midnight parsed from "HH:MM". */
    fun hm(s: String): Int {
        val p = s.split(":")
        // A missing or non-numeric part counts as 0, so "7" gives 420 and "" gives 0; ranges are
        // not checked.
        return (p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    /** Minutes since local midnight for a timestamp. */
    fun minutesOfDay(ms: Long): Int {
        val ldt = Instant.ofEpochMilli(ms).atZone(zone())
        return ldt.hour * 60 + ldt.minute
    }

    /** Epoch-millis of a local "HH:MM" on a day key. */
    fun at(day: String, hhmm: String): Long {
        val m = hm(hhmm)
        // Minutes are added on the instant timeline, so on a day with a clock change the wall time
        // shifts by the offset change.
        return parseDay(day).atStartOfDay(zone()).plusMinutes(m.toLong()).toInstant().toEpochMilli()
    }

    /** Monday-first weekday index (Monday = 0). */
    fun weekday(ms: Long): Int = (Instant.ofEpochMilli(ms).atZone(zone()).dayOfWeek.value - 1)

    fun clock(ms: Double): String = clock(ms.toLong())
    fun clock(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(zone()).format(DateTimeFormatter.ofPattern("HH:mm"))

    /** Remaining ms → countdown.  ≥1h: "H:MM:SS"; else "M:SS". */
    fun countdown(ms: Double): String {
        // Negative input clamps to zero; 3725000 ms → "1:02:05".
        val s = maxOf(0L, (ms / 1000.0).roundToLong())
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    /** Length in friendly units. */
    fun dur(min: Double): String {
        // Rounds to whole minutes first; 90 → "1 h 30 min".
        val mm = maxOf(0L, Math.round(min))
        if (mm < 60) return "$mm min"
        val h = mm / 60
        val rem = mm % 60
        return if (rem > 0) "$h h $rem min" else "$h h"
    }
    fun dur(min: Long): String = dur(min.toDouble())

    fun inWindow(m: Int, start: String, end: String): Boolean {
        val s = hm(start)
        val e = hm(end)
        // Start is inclusive and end exclusive. When start is after end the window wraps midnight:
        // for 22:30–07:30, 23:00 and 06:00 are inside. Equal start and end gives an empty window.
        return if (s <= e) m >= s && m < e else (m >= s || m < e)
    }

    fun uid(): String = UUID.randomUUID().toString()

    /** Parse an ISO-ish timestamp to epoch-ms (NaN if unparseable). */
    fun parseIso(s: String): Double = runCatching { Instant.parse(s).toEpochMilli().toDouble() }
        .recoverCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli().toDouble() }
        .recoverCatching { ZonedDateTime.parse(s).toInstant().toEpochMilli().toDouble() }
        .recoverCatching { LocalDateTime.parse(s).atZone(zone()).toInstant().toEpochMilli().toDouble() }
        .recoverCatching { LocalDate.parse(s).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli().toDouble() }
        .getOrDefault(Double.NaN)

    /** ISO string with millisecond precision. */
    fun iso(ms: Long): String {
        val inst = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.MILLIS)
        var s = DateTimeFormatter.ISO_INSTANT.format(inst)
        // ISO_INSTANT omits the fraction when it is zero; always emit milliseconds.
        if (!s.contains('.')) s = s.removeSuffix("Z") + ".000Z"
        return s
    }

    /** Friendly day label: Yesterday, Today, Tomorrow, else "EEE d MMM". */
    fun prettyDay(key: String, today: String): String {
        val diff = daysBetween(today, key)
        return when (diff) {
            0 -> "Today"
            1 -> "Tomorrow"
            -1 -> "Yesterday"
            else -> parseDay(key).format(DateTimeFormatter.ofPattern("EEE d MMM"))
        }
    }

    // ---------- Item availability for "today" ----------

    /** An item is available today if live + in NOW/NEXT and not starting in the future. */
    fun availableToday(i: Item, today: String): Boolean {
        if (i.deleted) return false
        val l = i.lane
        if (l != "now" && l != "next") return false
        // No start, or an unparseable one, counts as available.
        val sa = i.startAt ?: return true
        val d = startDayOf(sa) ?: return true
        // String comparison is valid because YYYY-MM-DD keys sort in date order.
        return d <= today
    }

    /** The local start-day of an ISO instant, or null if unparseable. */
    fun startDayOf(iso: String): String? {
        val ms = parseIso(iso)
        return if (ms.isNaN()) null else dayKey(ms)
    }
}

/** Rounds half toward positive infinity. */
fun jsRound(d: Double): Long = kotlin.math.floor(d + 0.5).toLong()

/** Maximum that propagates NaN; kotlin.math.max would drop it. */
fun jsMax(a: Double, b: Double): Double = if (a.isNaN() || b.isNaN()) Double.NaN else maxOf(a, b)

/** Approximate equality within 1e-9. */
fun Double.near(o: Double): Boolean = kotlin.math.abs(this - o) < 1e-9
