/*
 * Checks the pure rule helpers: learned estimate multipliers and suggestions, daily wins and focus
 * totals, the pep line chosen during a running timer, the quick replies offered on nudges and
 * their effects on the store, care streaks and awake hours, meal records, and money and time
 * formatting. Most tests pass hand-built Session objects or Settings copies straight to the
 * helpers. Replies and Pep also read and change the shared TestStore, which starts at 09:00 UTC on
 * 2026-03-02. session gives each hand-built session a fresh id, so lists of them never collide.
 */
package com.zenvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val t = TestStore()
    private val store = t.store
    private fun at(hm: String, day: String = "2026-03-02") = TestStore.at(day, hm)
    /**
     * Wraps a JSON object with a new uid plus the given fields, which is enough for the helpers
     * under test to read outcomes, estimates and times.
     */
    private fun session(vararg f: Pair<String, Any?>) = Session(jsonObjectOf("id" to Time.uid(), *f))

    @Test fun insightsMultipliersRealisticAndSuggestions() {
        // Four admin sessions estimated at 20 minutes took 26 each, a ratio of 26 / 20 = 1.3.
        val done = (1..4).map { session("outcome" to "done", "estMin" to 20, "workedMin" to 26, "area" to "admin") } +
            session("outcome" to "done", "estMin" to 10, "workedMin" to 60, "adjusted" to true)
        val ms = Insights.multipliers(done)
        // Multipliers come as one entry per area plus an "all" entry.
        assertEquals(listOf("admin" to 1.3, "all" to 1.3), ms.map { it.key to it.ratio })
        // 20 × 1.3 gives 26, yet 25 is expected, so realistic returns a rounded figure rather than
        // the raw product.
        assertEquals(25.0, Insights.realistic(20.0, "admin", ms)!!, 0.0)
        // With no multipliers known, the estimate comes back as it was; with no estimate at all,
        // the result is null.
        assertEquals(20.0, Insights.realistic(20.0, "home", emptyList())!!, 0.0)
        assertNull(Insights.realistic(null, "admin", ms))

        val items = store.addItems(listOf(
            NewItem("Heavy", lane = "next", energy = "high"),
            NewItem("Light", lane = "next", energy = "low", estMin = 5.0),
            NewItem("Later", lane = "later", dueOn = "2026-03-02"),
            NewItem("Future", lane = "later", startAt = "2026-03-09T09:00:00Z")))
        // At energy 1 the low-energy item comes first, the item due today next, and the
        // high-energy one last.
        assertEquals(listOf("Light", "Later", "Heavy"), Insights.suggestions(items, 1, "2026-03-02").map { it.title })
        // At energy 3 the high-energy item moves to the front.
        assertEquals("Heavy", Insights.suggestions(items, 3, "2026-03-02").first().title)
    }

    @Test fun winsFocusAndWelcomeBack() {
        val a = store.addItems(listOf(NewItem("A", lane = "next")))[0]
        // A 10-minute session followed by complete counts as one win and 10 focused minutes for
        // the day.
        store.startSession(a.id, 10.0); t.minutes(10.0); store.complete(a.id)
        assertEquals(1, Insights.winsToday(store, "2026-03-02"))
        assertEquals(10.0, Insights.focusedTodayMin(store, "2026-03-02"), 0.0)
        // Activity on the same day gives no welcome back.
        assertFalse(Insights.welcomeBack(store, "2026-03-02"))
        // Four days later a new session start makes welcomeBack true for that day.
        t.now = at("09:00", "2026-03-06")
        val b = store.addItems(listOf(NewItem("B", lane = "next")))[0]
        store.startSession(b.id, 10.0)
        assertTrue(Insights.welcomeBack(store, "2026-03-06"))
    }

    @Test fun pepPicksAStableLinePerSlotOnlyForARunningMiseTimer() {
        val a = store.addItems(listOf(NewItem("A", lane = "next",
            steps = listOf(jsonObjectOf("id" to "s", "title" to "outline", "min" to 20, "done" to false)))))[0]
        store.startSession(a.id, 20.0)
        // The session is not in mise mode yet, so no pep line is shown.
        assertNull(Pep.current(store, t.now.toDouble()))
        store.setSessionMode("mise")
        // 10.1 minutes into a 20-minute timer; the line is expected to fall in slot 2.
        t.minutes(10.1)
        val line = Pep.current(store, t.now.toDouble())!!
        assertEquals(2L, line.slot)
        // fresh is true on the first read in a slot, and a repeat read returns an equal line, so
        // the choice within a slot is stable.
        assertTrue(line.fresh)
        assertEquals(line, Pep.current(store, t.now.toDouble()))
        t.minutes(0.5)
        // Half a minute later the slot and line stay the same, but fresh is now false.
        assertFalse(Pep.current(store, t.now.toDouble())!!.fresh)
        val ctx = Pep.Ctx(workedMin = 50.0, leftMin = 3.0, fraction = 0.05, over = false, step = "outline")
        // candidates can be called with a hand-built context, and 50 worked minutes yields the
        // long-stretch line.
        assertTrue(Pep.candidates(ctx).contains("50 min of focus. That's a real stretch of work."))
        // Switching pep off in settings silences it even while the timer runs.
        store.setSettings(mapOf("pep" to mapOf("on" to false)))
        assertNull(Pep.current(store, t.now.toDouble()))
    }

    @Test fun repliesLookAndApply() {
        // Only the id, kind and itemId matter for look; time, title and body are left blank.
        fun n(id: String, kind: String, itemId: String? = null) = Nudge(id, kind, 0, "", "", itemId)
        assertEquals(listOf("water", "later"), Replies.look(n("care:water:1", "care")).replies.map { it.action })
        // look takes the reply's ref from parts of the nudge id: the meal after "meal-", the bill
        // id after "bill:", and for pick the item id.
        assertEquals("lunch", Replies.look(n("guard:s1:meal-lunch:5", "guard")).replies[0].ref)
        assertEquals("walk", Replies.look(n("guard:s1:walk:5", "guard")).replies[0].action)
        assertEquals("b7", Replies.look(n("bill:b7:2026-03-02:day:5", "bill")).replies[0].ref)
        assertEquals("i1", Replies.look(n("pick:day:am:5", "pick", "i1")).replies[0].ref)
        // Timer nudges offer no quick replies.
        assertTrue(Replies.look(n("timer:s:5", "timer")).replies.isEmpty())

        val a = store.addItems(listOf(NewItem("A", lane = "next", estMin = 120.0)))[0]
        // START on a 120-minute item starts a session planned at 90 minutes, not the full
        // estimate.
        assertTrue(Replies.apply(store, Replies.START, a.id))
        assertEquals(90.0, store.running!!.plannedMin, 0.0)
        // A second START fails while a session is already running.
        assertFalse(Replies.apply(store, Replies.START, a.id))
        // PAUSE_MEAL pauses the running timer and marks that meal eaten for today.
        assertTrue(Replies.apply(store, Replies.PAUSE_MEAL, "lunch"))
        assertNotNull(store.running!!.pausedAt)
        assertEquals(listOf("lunch"), Meals.mealsFor(store.settings, "2026-03-02").filter { it.ate }.map { it.id })
        // ATE with no meal ref returns false, and so does LATER; WATER needs no ref and stamps the
        // current time as the last drink.
        assertFalse(Replies.apply(store, Replies.ATE, null))
        assertTrue(Replies.apply(store, Replies.WATER, null))
        assertEquals(t.now.toDouble(), Care.of(store.settings).lastWater!!, 0.0)
        val bill = store.addObligation("bill", "Power", 100, "INR", "monthly", "2026-03-02", false, null).str("id")!!
        assertTrue(Replies.apply(store, Replies.PAID, bill))
        // PAID on a monthly bill moves its next due date one month ahead, from 2026-03-02 to
        // 2026-04-02.
        assertEquals("2026-04-02", store.obligations.single().nextDue)
        // An unknown bill id makes PAID return false.
        assertFalse(Replies.apply(store, Replies.PAID, "nope"))
        val mem = store.addMemory("fact", "Keys", "", "2026-03-02").str("id")!!
        // GOT_IT clears the memory's reminder date.
        assertTrue(Replies.apply(store, Replies.GOT_IT, mem))
        assertNull(store.memories.single().remindOn)
        assertFalse(Replies.apply(store, Replies.LATER, null))
    }

    @Test fun careStreakAndAwakeHours() {
        // Times here are in milliseconds, counted from zero rather than from the store clock.
        val min = 60_000.0
        val s = listOf(
            session("startedAt" to 0, "endedAt" to 20 * min),
            session("startedAt" to 25 * min, "endedAt" to 50 * min),
            session("startedAt" to -40 * min, "endedAt" to -15 * min))
        // 20 + 25 minutes with a 5-minute gap; the older one is 15 minutes before and doesn't join.
        assertEquals(45 * min, Care.focusStreakMs(s, 50 * min), 0.0)
        // since = 30 minutes clips the later session to 30–50, giving 20 minutes, and drops the
        // earlier one.
        assertEquals(20 * min, Care.focusStreakMs(s, 50 * min, since = 30 * min), 0.0)
        val paused = listOf(session("startedAt" to 0, "pausedAt" to 10 * min))
        // A session that is paused rather than ended gives a streak of zero.
        assertEquals(0.0, Care.focusStreakMs(paused, 25 * min), 0.0)
        val settings = store.settings
        assertTrue(Care.awake(settings, at("08:00")))
        // With default settings 08:00 counts as awake and 23:00 does not.
        assertFalse(Care.awake(settings, at("23:00")))
        // Sleep at 01:30 lies after midnight, so awake hours wrap into the next day.
        val owl = Settings(settings.o.with("wake" to "10:00", "sleep" to "01:30"))
        assertTrue(Care.awake(owl, at("00:30", "2026-03-03")))
        // 00:30 is awake, while 01:00, half an hour before the set sleep time, is expected to
        // count as not awake.
        assertFalse(Care.awake(owl, at("01:00", "2026-03-03")))
    }

    @Test fun mealsResetDailyAndMissedWindow() {
        // Lunch is marked eaten for the day before the test day.
        val s = Settings(store.settings.o.with("meals" to Meals.withAte(store.settings, "lunch", true, "2026-03-01")))
        // Yesterday's record does not carry over, so no meal shows as eaten today.
        assertTrue(Meals.mealsFor(s, "2026-03-02").none { it.ate })
        // At 14:00 lunch counts as missed; by 17:30 no meal is reported as missed.
        assertEquals("lunch", Meals.missed(s, at("14:00"))!!.id)
        assertNull(Meals.missed(s, at("17:30")))
        val untick = Meals.withAte(Settings(s.o), "lunch", false, "2026-03-01")
        // Unticking lunch on the day it was ticked leaves the day's "got" list empty.
        assertTrue(untick.obj("ate")!!.arr("got")!!.isEmpty())
        val early = Settings(s.o.with("meals" to mapOf("dinner" to "01:00")))
        // A dinner time of 01:00 is placed on the following calendar day.
        assertEquals(at("01:00", "2026-03-03"), Meals.mealsFor(early, "2026-03-02").last().at)
        // With meals switched off the day has no meals at all.
        assertTrue(Meals.mealsFor(Settings(s.o.with("meals" to mapOf("on" to false))), "2026-03-02").isEmpty())
    }

    @Test fun moneyAndTime() {
        // Amounts are in minor units: 150000 becomes ₹1,500 with a thousands comma, and a currency
        // without a symbol is shown as "15 XYZ".
        assertEquals("₹1,500", Money.format(150000.0, "INR"))
        // A null amount gives an empty string.
        assertEquals("", Money.format(null, "INR"))
        assertEquals("15 XYZ", Money.format(1500.0, "XYZ"))
        assertEquals("1 h 30 min", Time.dur(90.0))
        assertEquals("45 min", Time.dur(45L))
        // 3,725,000 ms is 3725 seconds: one hour, two minutes and five seconds.
        assertEquals("1:02:05", Time.countdown(3_725_000.0))
        // The window wraps midnight: 23:00 falls inside 22:30–07:30, while 07:30 itself does not.
        assertTrue(Time.inWindow(Time.hm("23:00"), "22:30", "07:30"))
        assertFalse(Time.inWindow(Time.hm("07:30"), "22:30", "07:30"))
        assertEquals("Tomorrow", Time.prettyDay("2026-03-03", "2026-03-02"))
        // startDayOf returns the date of an ISO time, and null for text that is not a date.
        assertEquals("2026-03-02", Time.startDayOf("2026-03-02T23:30:00Z"))
        assertNull(Time.startDayOf("soon"))
        // iso writes UTC with milliseconds and a trailing Z.
        assertEquals("2026-03-02T09:00:00.000Z", Time.iso(at("09:00")))
    }
}
