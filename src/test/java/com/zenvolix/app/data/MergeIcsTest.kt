/*
 * Plain JVM tests, with no Robolectric, of two data pieces. The first is Merge: records are
 * matched by id, the newer updatedAt wins, and tombstones win ties and expire. Settings merge key
 * by key on stamps, meals and care are joined, and a fingerprint decides whether applyRemote
 * changes anything. The second is Ics: it expands recurring events within a window, using
 * exception dates, overrides, cancellations, folded lines, all-day dates, durations and a fallback
 * zone for floating times. All instants are epoch milliseconds from TestStore.at, which reads the
 * date and time as UTC, as the Z-time checks show.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MergeIcsTest {
    private val now = TestStore.at("2026-03-02", "09:00")

    /**
     * A minimal record: id and updatedAt plus any extra fields.
     */
    private fun rec(id: String, upd: Number, vararg more: Pair<String, Any?>) =
        jsonObjectOf("id" to id, "updatedAt" to upd, *more)

    /**
     * An empty document with the given items and the default settings overlaid by the given keys.
     */
    private fun doc(items: List<Any>, settings: Map<String, Any?> = emptyMap()) =
        emptyData().with("items" to items, "settings" to DEFAULT_SETTINGS.with(settings))

    // ── Merge ──

    @Test fun recordsMergeByUpdatedAtTombstonesWinTiesAndExpire() {
        // Tracing it: for a, remote now-4 beats local now-5, so "new" wins. For b both are at now,
        // and the remote tombstone wins the tie. c exists only locally and is dropped as expired.
        // d exists only remotely and is kept.
        val local = listOf(rec("a", now - 5, "title" to "old"), rec("b", now, "title" to "live"), rec("c", 1, "deleted" to true))
        val remote = listOf(rec("a", now - 4, "title" to "new"), rec("b", now, "deleted" to true), rec("d", 3))
        val merged = Merge.mergeList(local, remote, now)
        assertEquals("new", merged.first { it.str("id") == "a" }.str("title"))
        assertTrue(merged.first { it.str("id") == "b" }.bool("deleted")!!)
        // c is a tombstone stamped at 1 ms: far past the two-year expiry.
        assertEquals(listOf("a", "b", "d"), merged.map { it.str("id") })
    }

    @Test fun settingsMergeByStampsAndMealsCareJoin() {
        // Per-key stamps decide: name has remote 20 over local 10, so the remote name wins. Wake
        // has local 50 over 40, so "07:00" stays.
        val local = doc(emptyList(), mapOf("name" to "Ana", "wake" to "07:00", "stamps" to mapOf("name" to 10, "wake" to 50),
            "meals" to mapOf("ate" to mapOf("day" to "2026-03-02", "got" to listOf("breakfast"))),
            "care" to mapOf("lastWater" to 100)))
        val remote = doc(emptyList(), mapOf("name" to "Anna", "wake" to "06:00", "stamps" to mapOf("name" to 20, "wake" to 40),
            "meals" to mapOf("ate" to mapOf("day" to "2026-03-02", "got" to listOf("lunch"))),
            "care" to mapOf("lastWater" to 200, "lastWalk" to 50)))
        // Same-day meals union their "got" lists. For care, lastWater comes out as the higher 200,
        // and lastWalk, present only remotely, is kept.
        val s = Settings(Merge.merge(local, remote, now).obj("settings")!!)
        assertEquals("Anna", s.name)
        assertEquals("07:00", s.wake)
        assertEquals(setOf("breakfast", "lunch"), s.meals!!.obj("ate")!!.arr("got")!!.map { (it as JsonPrimitive).content }.toSet())
        assertEquals(200.0, s.care!!.num("lastWater")!!, 0.0)
        assertEquals(50.0, s.care!!.num("lastWalk")!!, 0.0)
        // Untouched keys keep their defaults, so the "starts" nudge stays on.
        assertEquals(true, s.nudge("starts"))
    }

    @Test fun fingerprintFollowsStampsNotContent() {
        val a = doc(listOf(rec("x", 5, "title" to "one")))
        val b = doc(listOf(rec("x", 5, "title" to "two")))
        // Only ids and stamps feed the fingerprint: different titles at updatedAt 5 compare equal,
        // while updatedAt 6 differs.
        assertEquals(Merge.fingerprint(a), Merge.fingerprint(b))
        assertNotEquals(Merge.fingerprint(a), Merge.fingerprint(doc(listOf(rec("x", 6)))))
        val store = TestStore().store
        var fired = 0
        // Counts each notification the store sends to subscribers.
        store.subscribe { fired++ }
        store.applyRemote(doc(listOf(rec("y", 5, "title" to "from afar", "lane" to "later"))))
        assertEquals("from afar", store.item("y")!!.title)
        // The applyingRemote flag is cleared again once applyRemote returns.
        assertFalse(store.applyingRemote)
        // A remote doc that adds nothing leaves the store untouched.
        val after = fired
        // Applying the store's own data brings nothing newer, so no subscriber fires.
        store.applyRemote(store.data)
        assertEquals(after, fired)
    }

    // ── Ics ──

    private val ics = listOf(
        "BEGIN:VCALENDAR",
        "BEGIN:VEVENT",
        "UID:standup",
        "DTSTART;TZID=\"Europe/Berlin\":20260302T100000",
        "DTEND;TZID=Europe/Berlin:20260302T101500",
        "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;COUNT=10",
        "EXDATE;TZID=Europe/Berlin:20260304T100000",
        "SUMMARY:Stand\\, up",
        "END:VEVENT",
        "BEGIN:VEVENT",
        "UID:standup",
        "RECURRENCE-ID;TZID=Europe/Berlin:20260309T100000",
        "DTSTART;TZID=Europe/Berlin:20260309T120000",
        "DURATION:PT30M",
        "SUMMARY:Stand up (moved)",
        "END:VEVENT",
        "BEGIN:VEVENT",
        "UID:standup",
        "RECURRENCE-ID;TZID=Europe/Berlin:20260311T100000",
        "DTSTART;TZID=Europe/Berlin:20260311T100000",
        "STATUS:CANCELLED",
        "END:VEVENT",
        "BEGIN:VEVENT",
        "UID:holiday",
        "DTSTART;VALUE=DATE:20260305",
        "SUMMARY:Day off",
        "END:VEVENT",
        "BEGIN:VEVENT",
        "UID:call",
        "DTSTART:20260306T150000Z",
        "DURATION:P0DT1H30M",
        "LOCATION:Room 4\\nSecond floor",
        "SUMMARY:A very long meeting title that is",
        "  folded onto the next line",
        "END:VEVENT",
        "END:VCALENDAR",
    ).joinToString("\r\n")

    @Test fun icsExpandsRecurrencesWithExdatesOverridesAndCancellations() {
        val from = TestStore.at("2026-03-01", "00:00")
        val to = TestStore.at("2026-03-13", "00:00")
        // Window 1–13 March UTC, with UTC as the fallback zone.
        val ev = Ics.eventsBetween(ics, from, to, "UTC")
        val stand = ev.filter { it.uid.startsWith("standup") }
        // Mondays and Wednesdays at 10:00 Berlin (09:00 UTC); the 4th excluded, the 9th moved, the 11th cancelled.
        assertEquals(listOf("2026-03-02T09:00:00Z", "2026-03-09T11:00:00Z"),
            stand.map { java.time.Instant.ofEpochMilli(it.start).toString() })
        assertEquals("Stand, up", stand[0].title)
        // The length is DTEND minus DTSTART, 15 minutes. The moved 9 March instance takes its own
        // 30-minute DURATION instead.
        assertEquals(15 * 60_000L, stand[0].end - stand[0].start)
        assertEquals("Stand up (moved)", stand[1].title)
        assertEquals(30 * 60_000L, stand[1].end - stand[1].start)
        val off = ev.single { it.title == "Day off" }
        assertTrue(off.allDay)
        // A VALUE=DATE start makes an all-day event spanning one whole day in milliseconds.
        assertEquals(86_400_000L, off.end - off.start)
        val call = ev.single { it.uid.startsWith("call") }
        // The continuation line starts with two spaces. Unfolding drops the line break and one
        // space, so one space joins "is" and "folded".
        assertEquals("A very long meeting title that is folded onto the next line", call.title)
        assertEquals(TestStore.at("2026-03-06", "15:00"), call.start)
        // P0DT1H30M is 0 days, 1 h and 30 min: 90 minutes.
        assertEquals(90 * 60_000L, call.end - call.start)
        // The escaped \n in LOCATION comes out as a space.
        assertEquals("Room 4 Second floor", call.location)
        // eventsOn for 6 March returns just the call, since the window's other events fall on
        // other days.
        assertEquals(listOf(call), Ics.eventsOn(ev, TestStore.at("2026-03-06", "00:00")))
    }

    @Test fun icsRuleLimitsAndFloatingTimes() {
        // One VEVENT, joined with bare LF line endings rather than CRLF.
        fun one(vararg lines: String) = (listOf("BEGIN:VEVENT", "UID:u", "SUMMARY:x") + lines + "END:VEVENT").joinToString("\n")
        val from = TestStore.at("2026-01-01", "00:00"); val to = TestStore.at("2027-01-01", "00:00")
        // Every second day from 1 January while not past 7 January 23:59:59Z gives the 1st, 3rd,
        // 5th and 7th.
        val daily = Ics.eventsBetween(one("DTSTART:20260101T080000", "RRULE:FREQ=DAILY;INTERVAL=2;UNTIL=20260107T235959Z"), from, to, "Asia/Kolkata")
        // Floating times use the fallback zone: 08:00 in Kolkata is 02:30 UTC.
        assertEquals(listOf(1, 3, 5, 7), daily.map { java.time.Instant.ofEpochMilli(it.start).atZone(java.time.ZoneOffset.UTC).dayOfMonth })
        assertEquals(TestStore.at("2026-01-01", "02:30"), daily[0].start)
        // A TZID that isn't a zone id, as many exports write, falls back to the caller's zone (UTC here).
        val named = Ics.eventsBetween(one("DTSTART;TZID=Eastern Standard Time:20260101T080000", "RRULE:FREQ=DAILY;UNTIL=20260102T080000"), from, to, "UTC")
        // UNTIL equal to the second start still includes it, so both 1 and 2 January appear.
        assertEquals(listOf(TestStore.at("2026-01-01", "08:00"), TestStore.at("2026-01-02", "08:00")), named.map { it.start })
        val monthly = Ics.eventsBetween(one("DTSTART:20260131T080000Z", "RRULE:FREQ=MONTHLY;COUNT=4"), from, to, "UTC")
        // Months without a 31st are skipped but still within COUNT's reach.
        assertEquals(4, monthly.size)
        // From 31 January, COUNT=4 lands on the 31sts of January, March, May and July, because
        // February, April and June produce no instance.
        assertEquals(TestStore.at("2026-07-31", "08:00"), monthly.last().start)
        // A 29 February start gives one instance in each of 2024, 2025 and 2026, so non-leap years
        // are not skipped, unlike the missing 31sts above.
        assertEquals(3, Ics.eventsBetween(one("DTSTART:20240229T080000Z", "RRULE:FREQ=YEARLY"),
            TestStore.at("2024-01-01", "00:00"), TestStore.at("2027-01-01", "00:00"), "UTC").size)
        // An unparseable DTSTART yields no event rather than an error.
        assertTrue(Ics.eventsBetween(one("DTSTART:garbage"), from, to, "UTC").isEmpty())
    }
}
