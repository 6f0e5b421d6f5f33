/*
 * Turns iCalendar text into a sorted list of concrete CalEvent values for a millisecond window
 * [from, to). readRaw unfolds and scans the lines into one mutable Raw record per VEVENT.
 * eventsBetween first indexes the records that carry RECURRENCE-ID as overrides, then expands each
 * master record through occurrences, dropping EXDATE matches and overridden instants. It then adds
 * the overrides themselves, and push filters cancelled ones and builds each CalEvent. eventsOn
 * then narrows an already expanded list to one 24-hour span.
 */
package com.zenvolix.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

// Minimal iCalendar parser that expands recurring VEVENTs into
// concrete occurrences for a time range.
//
// What it covers: DTSTART/DTEND/DURATION with TZID, FREQ=DAILY/WEEKLY/MONTHLY/YEARLY
// with INTERVAL (BYDAY for weekly rules), COUNT/UNTIL, EXDATE exclusions, and
// recurring overrides keyed by RECURRENCE-ID (an override with STATUS:CANCELLED
// removes the occurrence).
object Ics {

    /**
     * Both \n and \N become a space rather than a line break, and a backslash before a comma,
     * semicolon or backslash is dropped.
     */
    private fun unescape(s: String): String = s
        .replace(Regex("\\\\n", RegexOption.IGNORE_CASE), " ")
        .replace(Regex("\\\\([,;\\\\])"), "$1")
        .trim()

    // A zone name that isn't a known zone id (as many calendar exports write) falls back to the
    // caller's fallback zone.
    private fun zone(tz: String, fallbackTz: String = ZoneId.systemDefault().id): ZoneId = try {
        ZoneId.of(tz)
    } catch (e: Throwable) {
        // Only the first lookup is guarded, so a fallback id that ZoneId.of rejects still throws
        // to the caller.
        ZoneId.of(fallbackTz)
    }

    /**
     * ms is epoch milliseconds, and allDay records whether the source value had no time part.
     */
    data class T(val ms: Long, val allDay: Boolean)

    // Date-only values are all-day and resolved in the fallback zone.
    fun parseTime(v: String, tz: String?, fallbackTz: String): T? {
        /**
         * The regex accepts YYYYMMDD, optionally followed by THHMM, optional SS and optional Z, so
         * seconds may be omitted and anything else returns null.
         */
        val m = Regex("^(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2})(\\d{2})?(Z)?)?$")
            .find(v.trim()) ?: return null
        val (y, mo, d) = m.destructured
        if (m.groupValues[4].isEmpty()) {
            val date = LocalDate.of(y.toInt(), mo.toInt(), d.toInt())
            // A TZID on a date-only value is ignored, and midnight is taken in the fallback zone.
            return T(date.atStartOfDay(zone(fallbackTz)).toInstant().toEpochMilli(), true)
        }
        val ldt = LocalDateTime.of(
            y.toInt(), mo.toInt(), d.toInt(),
            m.groupValues[4].toInt(), m.groupValues[5].toInt(),
            m.groupValues[6].ifEmpty { "0" }.toInt(),
        )
        /**
         * A trailing Z means UTC, and any TZID is then ignored.
         */
        return if (m.groupValues[7] == "Z")
            T(ldt.toInstant(ZoneOffset.UTC).toEpochMilli(), false)
        else T(ldt.atZone(zone(tz ?: fallbackTz, fallbackTz)).toInstant().toEpochMilli(), false)
    }

    // Duration value in milliseconds; 0 when it can't be parsed.
    private fun parseDuration(v: String): Long {
        // Only weeks, days, hours, minutes and whole seconds are read, so years, months or
        // fractions make the match fail and yield 0.
        val m = Regex("^([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$").find(v)
            ?: return 0L
        val g = m.groupValues.map { it.ifEmpty { null } }
        // The units are folded from largest to smallest. For P1DT2H30M this gives 0*7+1=1 day,
        // 1*24+2=26 hours, 26*60+30=1590 minutes, and 1590*60,000=95,400,000 ms.
        var ms = (g[2]?.toLong() ?: 0) * 7
        ms = ms + (g[3]?.toLong() ?: 0); ms *= 24
        ms = ms + (g[4]?.toLong() ?: 0); ms *= 60
        ms = ms + (g[5]?.toLong() ?: 0); ms *= 60_000
        ms = (ms + (g[6]?.toLong() ?: 0) * 1000)
        return if (m.groupValues[1] == "-") -ms else ms
    }

    /**
     * Raw holds the unparsed property values of one VEVENT, which readRaw fills in as it meets
     * each line.
     */
    private data class Raw(
        var uid: String = "",
        var summary: String = "",
        var location: String? = null,
        var dtstart: String = "",
        var dtstartTz: String? = null,
        var dtend: String? = null,
        var dtendTz: String? = null,
        var duration: String? = null,
        var rrule: String? = null,
        val exdates: MutableList<String> = mutableListOf(), // "value|tzid"
        var recurrenceId: String? = null,
        var status: String? = null,
        var allDay: Boolean = false,
    )

    private fun readRaw(text: String): List<Raw> {
        /**
         * CR characters are removed first, so that a newline followed by a space or tab can be
         * dropped to join folded continuation lines.
         */
        val lines = text
            .replace(Regex("\r"), "")
            .replace(Regex("\n[ \t]"), "") // line unfolding
            .split(Regex("\r?\n"))
        val out = mutableListOf<Raw>()
        var cur: Raw? = null
        for (line in lines) {
            when {
                line == "BEGIN:VEVENT" -> cur = Raw()
                line == "END:VEVENT" -> {
                    // A VEVENT without DTSTART is discarded, and lines outside any VEVENT are
                    // ignored because cur is null there.
                    cur?.takeIf { it.dtstart.isNotEmpty() }?.let { out += it }; cur = null
                }
                cur != null -> {
                    val idx = line.indexOf(':')
                    if (idx < 0) continue
                    // The text before the first colon is the property name followed by its
                    // ;-separated parameters, and a line with no colon is skipped.
                    val parts = line.substring(0, idx).split(*charArrayOf(';'))
                    val name = parts[0].uppercase()
                    val params = parts.drop(1)
                    val value = line.substring(idx + 1)
                    // Surrounding double quotes are trimmed from TZID, so TZID="Europe/Paris"
                    // yields the same id as the unquoted form.
                    val tzid = params.firstOrNull { it.startsWith("TZID=") }
                        ?.substring(5)?.trim(*charArrayOf('"'))
                    when (name) {
                        "UID" -> cur.uid = value
                        "SUMMARY" -> cur.summary = unescape(value)
                        "LOCATION" -> cur.location = unescape(value).ifEmpty { null }
                        "DTSTART" -> { cur.dtstart = value; cur.dtstartTz = tzid
                            // A value counts as all-day when it carries VALUE=DATE or is exactly
                            // eight digits.
                            cur.allDay = params.contains("VALUE=DATE") || Regex("\\d{8}").matches(value) }
                        "DTEND" -> { cur.dtend = value; cur.dtendTz = tzid }
                        "DURATION" -> cur.duration = value
                        "RRULE" -> cur.rrule = value
                        "EXDATE" -> cur.exdates += value.split(',').map { "$it|${tzid ?: ""}" }
                        "RECURRENCE-ID" -> cur.recurrenceId = "$value|${tzid ?: ""}"
                        "STATUS" -> cur.status = value.uppercase()
                    }
                }
            }
        }
        return out
    }

    /**
     * The index order matches DayOfWeek.value - 1, so MO is 0 and SU is 6.
     */
    private val DAYS = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")

    // Expand one VEVENT into occurrence start times (ms) overlapping [from, to).
    private fun occurrences(r: Raw, startMs: Long, durMs: Long, from: Long, to: Long, tz: String, fallbackTz: String): List<Long> {
        val rrule = r.rrule
        if (rrule == null) {
            // This is a half-open overlap test, so an event ending exactly at from or starting
            // exactly at to is excluded.
            return if (startMs < to && startMs + durMs > from) listOf(startMs) else emptyList()
        }
        val opts = rrule.split(';').mapNotNull { part ->
            val kv = part.split(*charArrayOf('=')); if (kv.size == 2) kv[0] to kv[1] else null
        }.toMap()
        val freq = opts["FREQ"]
        // A missing, non-numeric or non-positive INTERVAL becomes 1.
        val interval = maxOf(1, opts["INTERVAL"]?.toIntOrNull() ?: 1)
        val maxCount = opts["COUNT"]?.toIntOrNull() ?: Int.MAX_VALUE
        val z = zone(tz, fallbackTz)
        // UNTIL without a TZID is read in the series zone, and a date-only UNTIL means midnight of
        // that day in that zone.
        val until = opts["UNTIL"]?.let { parseTime(it, null, z.id)?.ms } ?: Long.MAX_VALUE
        // Only the last two characters are kept, so an ordinal such as 2MO or -1FR is treated as a
        // plain weekday.
        val byDay = opts["BYDAY"]?.split(',')
            ?.map { DAYS.indexOf(it.takeLast(2)) }?.filter { it >= 0 } ?: emptyList()
        val baseLdt = Instant.ofEpochMilli(startMs).atZone(z).toLocalDateTime()
        val out = mutableListOf<Long>()
        var count = 0

        // Each date gets the start's local wall-clock time in zone z, so 09:00 stays 09:00 across
        // a DST change even though the gap in milliseconds shifts.
        fun at(d: LocalDate) = d.atTime(baseLdt.toLocalTime()).atZone(z).toInstant().toEpochMilli()

        // emit occurrence if it counts toward COUNT and falls in range
        fun consider(atMs: Long): Boolean {
            // Candidates earlier than DTSTART, such as earlier BYDAY days in the first week, are
            // skipped without counting and without stopping the loop.
            if (atMs < startMs) return true
            if (atMs > until || count >= maxCount) return false
            // COUNT is tallied from the series start, including occurrences before the window, so
            // COUNT=5 still ends after the fifth instance.
            count++
            if (atMs < to && atMs + durMs > from) out += atMs
            // Returning false once a candidate reaches to stops generation, because later
            // candidates only grow.
            return atMs < to // keep generating while inside window
        }

        val baseLocal = baseLdt.toLocalDate()
        when (freq) {
            "DAILY" -> {
                var i = 0
                // With at most 3000 steps, a window further than 3000 intervals past DTSTART
                // yields nothing.
                while (i < 3000) {
                    val d = baseLocal.plusDays(i.toLong() * interval)
                    if (!consider(at(d))) break
                    i++
                }
            }
            "WEEKLY" -> {
                // With no BYDAY, the start's own weekday is used, and sorting keeps candidates
                // chronological within each week.
                val weekdays = (if (byDay.isNotEmpty()) byDay else listOf(baseLocal.dayOfWeek.value - 1))
                    .sorted()
                // Weeks are anchored at the Monday on or before the start, and every interval-th
                // week from there is visited.
                val weekStart = baseLocal.minusDays((baseLocal.dayOfWeek.value - 1).toLong())
                var w = 0
                search@ while (w < 3000) {
                    val ws = weekStart.plusDays(w.toLong() * 7 * interval)
                    for (wd in weekdays) {
                        val d = ws.plusDays(wd.toLong())
                        if (!consider(at(d))) break@search
                    }
                    w++
                }
            }
            "MONTHLY" -> {
                var i = 0
                while (i < 3000) {
                    // Stepping from the 1st of the month avoids plusMonths clamping the day, which
                    // would drift the series.
                    val m = baseLocal.withDayOfMonth(1).plusMonths(i.toLong() * interval)
                    // A month too short for the start day, such as day 31 in a 30-day month, is
                    // skipped entirely and does not count toward COUNT.
                    if (baseLocal.dayOfMonth <= m.lengthOfMonth()) {
                        val d = m.withDayOfMonth(baseLocal.dayOfMonth)
                        if (!consider(at(d))) break
                    }
                    i++
                }
            }
            "YEARLY" -> {
                var i = 0
                while (i < 200) {
                    // plusYears from 29 February clamps to 28 February in non-leap years, and a
                    // date computation that throws is skipped.
                    val d = runCatching { baseLocal.plusYears(i.toLong() * interval) }.getOrNull()
                    if (d != null && !consider(at(d))) break
                    i++
                }
            }
            else -> if (startMs < to && startMs + durMs > from) out += startMs
        }
        return out
    }

    // Parse a .ics text into concrete events overlapping [from, to).
    fun eventsBetween(
        text: String,
        from: Long,
        to: Long,
        fallbackTz: String = ZoneId.systemDefault().id,
    ): List<CalEvent> {
        // Every VEVENT is read once, and the same list feeds both the override index and the
        // expansion.
        val raw = readRaw(text)
        // overrides: uid@startMs -> raw (replaces the generated occurrence at that time)
        val overrides = HashMap<String, Raw>()
        for (r in raw) {
            val rid = r.recurrenceId ?: continue
            // A missing TZID part becomes an empty string, which then falls back to the event's
            // DTSTART zone.
            val (v, tz) = rid.split(*charArrayOf('|')).let { it[0] to it.getOrElse(1) { "" } }
            val t = parseTime(v, tz.ifEmpty { r.dtstartTz }, fallbackTz) ?: continue
            // The key uses the override's resolved instant, so it matches a generated occurrence
            // only when both give the same millisecond. A later override with the same key
            // replaces an earlier one.
            overrides["${r.uid}@${t.ms}"] = r
        }
        val out = mutableListOf<CalEvent>()
        for (r in raw) {
            if (r.recurrenceId != null) continue // overrides are emitted below
            val start = parseTime(r.dtstart, r.dtstartTz, fallbackTz) ?: continue
            // End time comes first from DTEND, then from DURATION, then from a default of one day
            // for all-day events or 0 otherwise. A negative result is clamped to 0 before use.
            val durMs = r.dtend?.let { end ->
                parseTime(end, r.dtendTz ?: r.dtstartTz, fallbackTz)?.let { it.ms - start.ms }
            } ?: r.duration?.let(::parseDuration) ?: when {
                start.allDay -> 86_400_000L
                else -> 0L
            }
            // EXDATE values are matched by exact millisecond, so an exclusion must resolve to the
            // same instant as the generated occurrence.
            val exds = r.exdates.mapNotNull { ex ->
                val (v, tz) = ex.split(*charArrayOf('|')).let { it[0] to it.getOrElse(1) { "" } }
                parseTime(v, tz.ifEmpty { r.dtstartTz }, fallbackTz)?.ms
            }.toSet()
            for (occ in occurrences(r, start.ms, maxOf(0L, durMs), from, to, r.dtstartTz ?: fallbackTz, fallbackTz)) {
                if (occ in exds) continue
                // Skipping here lets the override below emit the replacement instead, so the slot
                // is never emitted twice.
                if (overrides.containsKey("${r.uid}@$occ")) continue // overridden; handled below
                push(out, r, occ, maxOf(0L, durMs))
            }
        }
        // recurring overrides (and non-recurring events moved via RECURRENCE-ID)
        for (r in overrides.values) {
            // An override is placed at its own DTSTART, and one without a matching master
            // occurrence is still emitted.
            val start = parseTime(r.dtstart, r.dtstartTz, fallbackTz) ?: continue
            val durMs = r.dtend?.let { end ->
                parseTime(end, r.dtendTz ?: r.dtstartTz, fallbackTz)?.let { it.ms - start.ms }
            } ?: r.duration?.let(::parseDuration) ?: 0L
            if (start.ms < to && start.ms + durMs > from) push(out, r, start.ms, maxOf(0L, durMs))
        }
        // Masters and overrides are appended in separate passes, so one final sort by start
        // restores chronological order.
        out.sortBy { it.start }
        return out
    }

    private fun push(out: MutableList<CalEvent>, r: Raw, start: Long, durMs: Long) {
        // Any cancelled record is dropped here, whether it is a master or an override, so a
        // cancelled override removes its occurrence.
        if (r.status == "CANCELLED") return
        // The id joins the UID, or the summary when the UID is empty, with the start milliseconds,
        // which keeps each occurrence of a series distinct.
        out += CalEvent(
            "${r.uid.ifEmpty { r.summary }}@$start",
            r.summary.ifEmpty { "(no title)" },
            start,
            start + durMs,
            r.allDay,
            r.location,
        )
    }

    // Events overlapping a calendar day [midnight, next midnight).
    fun eventsOn(events: List<CalEvent>, dayStart: Long): List<CalEvent> =
        events.filter { it.start < dayStart + 86_400_000L && it.end > dayStart }
            .sortedBy { it.start }
}
