/*
 * Checks the nudge plan that Nudges.plan builds from the store and a list of calendar events, on a
 * TestStore clock set to 09:00 UTC on Monday 2026-03-02. Each test first shapes the store through
 * items, sessions, bills, memories, routines or settings. It then filters the planned nudges by
 * kind and compares fire times, titles, bodies and routes. quietDay turns off meal, care, pick,
 * check-in and park nudges so only the kinds under test appear. plan reads t.now, so moving the
 * clock before a call changes what gets planned.
 */
package com.zenvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NudgesTest {
    private val t = TestStore()
    private val store = t.store
    /**
     * Builds an epoch time in UTC for a clock time on the test day, or on another day when one is
     * given, such as midnight on 2026-03-03 to cut a list down to today.
     */
    private fun at(hm: String, day: String = "2026-03-02") = TestStore.at(day, hm)
    /**
     * Plans against the shared store and the current test clock, so each call reflects every
     * change made in the test so far.
     */
    private fun plan(events: List<CalEvent> = emptyList()) = Nudges.plan(store, t.now, events)
    /**
     * The nudge switches sit in one nested map under "nudges"; here five kinds are off and the six
     * kinds the event and start tests need stay on.
     */
    private fun quietDay() = store.setSettings(mapOf("nudges" to mapOf("meals" to false, "care" to false, "pick" to false,
        "checkin" to false, "park" to false, "starts" to true, "transitions" to true, "leave" to true, "bills" to true,
        "memories" to true, "routines" to true)))

    /**
     * A 30-minute mise session started at 09:00 gives a halfway nudge at 09:15, the time's-up
     * nudge at 09:30, and two overrun checks at 09:40 and 10:00, which are 10 and 30 minutes past
     * the planned end.
     */
    @Test fun runningTimerPlansTimesUpOverrunChecksAndHalfway() {
        val a = store.addItems(listOf(NewItem("Write", lane = "now")))[0]
        val s = store.startSession(a.id, 30.0, "mise")
        val timer = plan().filter { it.kind == "timer" || it.kind == "halfway" }
        assertEquals(listOf(at("09:15") to "halfway", at("09:30") to "timer", at("09:40") to "timer", at("10:00") to "timer"),
            timer.map { it.fireAt to it.kind })
        assertEquals("Time's up: Write", timer[1].title)
        // Every timer and halfway nudge points at the item, and its id embeds the session id, so
        // nudges from different sessions never share an id.
        assertTrue(timer.all { it.itemId == a.id && it.id.contains(s.id) })
        // Pausing at 09:05 drops the halfway and overrun nudges and leaves a single timer nudge at
        // 10:05, an hour after the pause.
        t.minutes(5.0); store.pauseSession()
        val paused = plan().filter { it.kind == "timer" }
        assertEquals(listOf(at("10:05")), paused.map { it.fireAt })
    }

    @Test fun eventsGiveLeaveTransitionAndGuard() {
        quietDay()
        val trip = CalEvent("dentist", "Dentist", at("14:00"), at("15:00"), false, "Main St")
        val call = CalEvent("call", "Call", at("16:00"), at("16:30"), false)
        // The all-day holiday yields no nudge, so only the two timed events appear in the asserted
        // list.
        val n = plan(listOf(trip, call, CalEvent("hol", "Holiday", at("00:00"), at("23:59"), true)))
        // The dentist visit has a place, so it gets a leave nudge; the call has none, so it gets a
        // transition nudge at 15:50, 10 minutes before it starts.
        assertEquals(listOf("leave" to at("13:35"), "transition" to at("15:50")), n.map { it.kind to it.fireAt })
        // The title says 13:40 while the nudge fires at 13:35, so the leave nudge arrives five
        // minutes ahead of the leave time, which is 20 minutes before the 14:00 start.
        assertEquals("Leave by 13:40", n[0].title)
        // A session running into an event gets a guard 15 minutes before it.
        val a = store.addItems(listOf(NewItem("Focus", lane = "now")))[0]
        // A 25-minute session from 13:30 runs until 13:55, which is past 13:55 for the call moved
        // to 14:10 below, so a guard is expected.
        t.now = at("13:30"); store.startSession(a.id, 25.0)
        // 14:10 minus 15 minutes gives the 13:55 guard.
        assertTrue(plan(listOf(call.copy(start = at("14:10")))).any { it.kind == "guard" && it.fireAt == at("13:55") })
        // An event already past this morning doesn't take the upcoming one's guard.
        val morning = CalEvent("am", "Standup", at("09:00"), at("09:30"), false)
        // The standup ended at 09:30, before the 13:30 clock, so the guard still tracks the 14:10
        // call.
        assertTrue(plan(listOf(morning, call.copy(start = at("14:10")))).any { it.kind == "guard" && it.fireAt == at("13:55") })
    }

    @Test fun startsBillsMemoriesAndRoutines() {
        quietDay()
        val a = store.addItems(listOf(NewItem("Call vet", lane = "later", startAt = "2026-03-02T11:00:00Z",
            steps = listOf(jsonObjectOf("id" to "s", "title" to "find number", "done" to false)))))[0]
        // Amounts are in minor units: 120000 is shown as ₹1,200 in the title asserted below.
        store.addObligation("bill", "Power", 120000, "INR", "monthly", "2026-03-03", false, null)
        store.addObligation("bill", "Rent", 100000, "INR", "monthly", "2026-03-02", true, null)
        store.addMemory("fact", "Passport", "renew", "2026-03-02")
        // The routine lists day 0 and a 19:00 start, and the test expects it to be planned on this
        // Monday; its two steps take 5 and 10 minutes.
        store.saveRoutine("r", "Evening", "19:00", listOf(0), listOf(Triple("1", "Tidy", 5), Triple("2", "Read", 10)))
        val n = plan()
        val start = n.single { it.kind == "start" }
        // The start nudge fires at the item's own startAt of 11:00 and is tied to that item.
        assertEquals(a.id to at("11:00"), start.itemId to start.fireAt)
        // The body names the first undone step, taken from the item's step list.
        assertEquals("First step: find number", start.body)
        val bills = n.filter { it.kind == "bill" }
        // Tomorrow's bill warns today; an autopay bill due today gets no day-of nudge.
        assertEquals(listOf("Due tomorrow: Power ₹1,200"), bills.filter { it.fireAt == at("10:00") }.map { it.title })
        assertEquals("saved:memory", n.single { it.kind == "memory" }.route)
        // The two steps add up to 5 + 10 = 15 minutes, and the body counts the steps.
        assertEquals("2 steps · about 15 min. Tap to start step one.", n.single { it.kind == "routine" }.body)
    }

    @Test fun mealsWaterAndPickFollowTheDay() {
        // Marks breakfast eaten for today, so the meal nudges asserted below are lunch at 13:30
        // and dinner at 20:30 only.
        store.setSettings(mapOf("meals" to Meals.withAte(store.settings, "breakfast", true, "2026-03-02")))
        // A next-lane item gives the pick nudges something to offer; they are expected at 11:00
        // and 15:00.
        store.addItems(listOf(NewItem("Small thing", lane = "next")))
        val n = plan()
        assertEquals(listOf(at("13:30"), at("20:30")), n.filter { it.kind == "meal" && it.fireAt < at("00:00", "2026-03-03") }.map { it.fireAt })
        val water = n.filter { it.kind == "care" && it.fireAt < at("00:00", "2026-03-03") }.map { it.fireAt }
        // Water prompts are expected every two hours: (5..11) × 2 gives 10:00 through 22:00, and
        // all of these fall before 22:30.
        assertEquals((5..11).map { at("%02d:00".format(it * 2)) }.filter { it < at("22:30") }, water)
        assertEquals(listOf(at("11:00"), at("15:00")), n.filter { it.kind == "pick" && it.fireAt < at("00:00", "2026-03-03") }.map { it.fireAt })
        // A sip after waking moves the next prompt.
        store.setSettings(mapOf("care" to Care.withWater(store.settings, at("10:30"))))
        // With the last sip at 10:30, the first care prompt moves to 12:30, two hours later.
        assertEquals(at("12:30"), plan().first { it.kind == "care" }.fireAt)
    }

    @Test fun budgetAndQuietHoursCutTheRest() {
        // A budget of one nudge, with quiet hours from noon to 23:59 covering every planned time
        // after midday.
        store.setSettings(mapOf("nudgeBudget" to 1, "quietStart" to "12:00", "quietEnd" to "23:59"))
        // A one-off bill with no amount is due today and so competes for the single slot.
        store.addObligation("bill", "Power", null, "INR", "once", "2026-03-02", false, null)
        val trip = CalEvent("e", "Dentist", at("14:00"), at("15:00"), false, "Main St")
        // Care prompts are left out of this list, so only the budget and the quiet hours decide
        // which of the remaining nudges stay.
        val today = plan(listOf(trip)).filter { it.fireAt < at("00:00", "2026-03-03") && it.kind != "care" }
        // Leave times pass quiet hours and rank first; the budget of one keeps only that.
        assertEquals(listOf("leave"), today.map { it.kind })
    }
}
