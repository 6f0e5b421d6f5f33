/*
 * Exercises MiseStore directly: typed adds and the parser, lanes, ordering, the daily rollover,
 * steps, focus sessions and overrun handling, check-ins, bills, memories, routines, settings and
 * saving. Each test starts from a fresh TestStore whose clock reads 09:00 UTC on 2026-03-02. The
 * clock moves only through t.minutes or by setting t.now, so all durations and due dates are
 * exact. The add helper builds step objects whose id and title are the same string, so later calls
 * can name a step by its title.
 */
package com.zenvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest {
    private val t = TestStore()
    private val store = t.store

    /**
     * Each (name, minutes) pair becomes an undone step using the name as both id and title.
     */
    private fun add(title: String, lane: String = "next", steps: List<Pair<String, Double>>? = null, startAt: String? = null) =
        store.addItems(listOf(NewItem(title, lane = lane, startAt = startAt,
            steps = steps?.map { (s, m) -> jsonObjectOf("id" to s, "title" to s, "min" to m, "done" to false) })))[0]

    // ── typed add ──

    @Test fun typedAddTurnsLinesAndBulletsIntoTasksWithSteps() {
        // The two plain lines become tasks; the two bullet lines become steps of the line above
        // them.
        val made = AddParser.saveAsTyped(store, "Groceries\n- milk\n- eggs\nCall the bank")
        assertEquals(listOf("Groceries", "Call the bank"), store.lane("next").map { it.title })
        assertEquals(listOf("milk", "eggs"), made[0].steps.map { it.title })
        assertTrue(made[1].steps.isEmpty())
        // Typed items are planned for the current day, taken from the store clock.
        assertEquals("2026-03-02", store.item(made[0].id)!!.plannedFor)
    }

    @Test fun parserHeadingsBulletsAndLimits() {
        // A colon heading gathers the plain lines under it; a bullet with no group is its own item.
        assertEquals(listOf(AddParser.Parsed("first", emptyList()),
            AddParser.Parsed("Trip", listOf("pack bag", "book taxi"))),
            AddParser.parse("- first\nTrip:\npack bag\nbook taxi"))
        // Long sentences stay items of their own.
        assertEquals(2, AddParser.parse("Write the quarterly report for the team.\nBook the dentist").size)
        // 40 lines are cut to 30 items.
        val many = AddParser.parse((1..40).joinToString("\n") { "Task $it" })
        assertEquals(30, many.size)
        // 20 bullet steps under one item are cut to 12.
        val steps = AddParser.parse("Clean\n" + (1..20).joinToString("\n") { "- s$it" })
        assertEquals(12, steps[0].steps.size)
    }

    // ── lanes ──

    @Test fun lanesMoveDemoteCompleteAndUndo() {
        val a = add("A"); val b = add("B")
        store.moveTo(a.id, "now")
        // Only one item stays in "now": moving B there pushes A back to the top of "next".
        store.moveTo(b.id, "now")
        assertEquals(listOf("B"), store.lane("now").map { it.title })
        assertEquals("A", store.lane("next").first().title)
        val before = store.item(b.id)!!
        store.complete(b.id)
        assertEquals("done", store.item(b.id)!!.lane)
        assertNotNull(store.item(b.id)!!.doneAt)
        // undoComplete takes the lane, sort and plannedFor captured before complete, and restores
        // the lane and clears doneAt.
        store.undoComplete(b.id, before.lane, before.sort, before.plannedFor)
        assertEquals("now", store.item(b.id)!!.lane)
        assertNull(store.item(b.id)!!.doneAt)
        store.moveTo(a.id, "letgo")
        assertEquals("letgo", store.item(a.id)!!.lane)
    }

    @Test fun reorderSwapsNeighboursAndIgnoresEnds() {
        // Adding items a minute apart gives them distinct sorts, so the starting order is A, B, C.
        val a = add("A"); t.minutes(1.0); val b = add("B"); t.minutes(1.0); add("C")
        store.reorder(b.id, -1)
        assertEquals(listOf("B", "A", "C"), store.lane("next").map { it.title })
        // B is already first, so moving it up again changes nothing.
        store.reorder(b.id, -1)
        assertEquals(listOf("B", "A", "C"), store.lane("next").map { it.title })
        // setOrder places the listed ids first in the given order.
        store.setOrder(listOf(a.id, b.id))
        assertEquals(listOf("A", "B"), store.lane("next").take(2).map { it.title })
        // Items demoted together share a sort; moving one up still moves it above its neighbour.
        val x = add("X"); val y = add("Y")
        // Forcing Y's sort to 0 sets up the shared-sort case described above.
        store.setOrder(listOf(x.id, y.id)); store.patchItem(y.id, mapOf("sort" to 0))
        store.reorder(y.id, -1)
        assertEquals(listOf("Y", "X"), store.lane("next").filter { it.title in "XY" }.map { it.title })
    }

    @Test fun rolloverDriftsPullsInStopsAndAdvancesAutopay() {
        // This item is planned for 2026-03-02 and is left undone when the day turns.
        val old = add("Yesterday's")
        // This item is parked with a start on the next day, the day rollover runs.
        val parked = add("Parked", lane = "later", startAt = "2026-03-03T08:00:00Z")
        store.startSession(old.id, 25.0)
        // Two bills due 2026-03-01; only Rent is on autopay.
        store.addObligation("bill", "Rent", 100000, "INR", "monthly", "2026-03-01", true, null)
        store.addObligation("bill", "Gym", 5000, "INR", "monthly", "2026-03-01", false, null)
        // Jumps the clock 23 hours to 08:00 the next day before the rollover.
        t.now = TestStore.at("2026-03-03", "08:00")
        store.rollover()
        // The unfinished item drifts, and the parked item whose start day has come moves to
        // "next".
        assertEquals("drifted", store.item(old.id)!!.lane)
        assertEquals("next", store.item(parked.id)!!.lane)
        val s = store.sessions.single { it.itemId == old.id }
        // The session left running overnight is closed as partial, with worked minutes equal to
        // its planned 25 rather than the 23 hours on the clock.
        assertEquals("partial", s.outcome)
        assertEquals(25.0, s.workedMin!!, 0.0)
        // The autopay bill moves on a month; the manual bill keeps its past-due date.
        assertEquals("2026-04-01", store.obligations.single { it.name == "Rent" }.nextDue)
        assertEquals("2026-03-01", store.obligations.single { it.name == "Gym" }.nextDue)
        // Drift review adds it back for today.
        store.moveTo(old.id, "next")
        // Moving a drifted item back sets plannedFor to the day the clock now shows.
        assertEquals("2026-03-03", store.item(old.id)!!.plannedFor)
    }

    // ── steps ──

    @Test fun stepsSplitTickAndCompleteTheItem() {
        val a = add("Taxes", steps = listOf("find" to 10.0, "fill" to 20.0))
        // replaceStepId swaps the "fill" step for the two new steps in its place; "find" keeps its
        // position ahead of them.
        store.setSteps(a.id, listOf("open form" to 5.0, "type numbers" to 10.0), replaceStepId = "fill")
        assertEquals(listOf("find", "open form", "type numbers"), store.item(a.id)!!.steps.map { it.title })
        // The estimate is recomputed from the steps: 10 + 5 + 10 = 25.
        assertEquals(25.0, store.item(a.id)!!.estMin!!, 0.0)
        store.item(a.id)!!.steps.forEach { store.toggleStep(a.id, it.id) }
        // Ticking every step completes the item, and unticking one sends it back to "next".
        assertEquals("done", store.item(a.id)!!.lane)
        store.toggleStep(a.id, "find")
        assertEquals("next", store.item(a.id)!!.lane)
    }

    @Test fun setStepsWithoutReplaceKeepsDoneAndOrderKeepsUnlisted() {
        val a = add("A", steps = listOf("one" to 5.0, "two" to 5.0, "three" to 5.0))
        store.toggleStep(a.id, "one")
        // Without replaceStepId, the done step "one" stays, the undone "two" and "three" are
        // dropped, and the new step is added after it.
        store.setSteps(a.id, listOf("new" to 5.0))
        assertEquals(listOf("one", "new"), store.item(a.id)!!.steps.map { it.title })
        val b = add("B", steps = listOf("x" to 1.0, "y" to 1.0, "z" to 1.0))
        // Listed ids move to the front, the unknown id is ignored, and the rest keep their order.
        store.setStepOrder(b.id, listOf("z", "nope"))
        assertEquals(listOf("z", "x", "y"), store.item(b.id)!!.steps.map { it.id })
    }

    @Test fun tickingTheTimedStepRestartsThePausedTimerOnTheNext() {
        val a = add("A", steps = listOf("one" to 5.0, "two" to 15.0))
        // The timer runs on step one with its 5 minutes.
        store.startSession(a.id, 5.0)
        store.pauseSession()
        // Ticking the timed step while paused closes its session as done and opens one for step
        // two.
        store.toggleStep(a.id, "one")
        val run = store.running!!
        assertEquals("two", run.stepId)
        // The new timer uses step two's 15 minutes.
        assertEquals(15.0, run.plannedMin, 0.0)
        // pausedAt equals startedAt, so the new timer waits paused with no time worked.
        assertEquals(run.startedAt, run.pausedAt!!, 0.0)
        assertEquals("done", store.sessions.first { it.stepId == "one" }.outcome)
    }

    // ── focus sessions ──

    @Test fun sessionPauseResumeExtendSetLeftAndEnd() {
        val a = add("A")
        // A planned time of 24.6 minutes is rounded to 25.
        val s = store.startSession(a.id, 24.6)
        assertEquals("now", store.item(a.id)!!.lane)
        assertEquals(25.0, s.plannedMin, 0.0)
        t.minutes(5.0); store.pauseSession()
        t.minutes(3.0); store.resumeSession()
        // Three minutes paused are stored as 180,000 ms.
        assertEquals(180_000.0, store.running!!.pausedMs, 0.0)
        store.extendSession(10.0)
        assertEquals(35.0, store.running!!.plannedMin, 0.0)
        t.minutes(2.0)
        // setSessionLeft sets the remaining time, recomputing plannedMin as worked time plus the
        // new remainder.
        store.setSessionLeft(5.0)
        // 10 minutes in, 3 of them paused: 7 worked + 5 left.
        assertEquals(12.0, store.running!!.plannedMin, 0.0)
        store.endSession("done")
        assertNull(store.running)
        // Worked minutes exclude the pause: 10 − 3 = 7.
        assertEquals(7.0, store.sessions.single().workedMin!!, 0.0)
    }

    @Test fun setSessionEndClampsToAMinuteAndCountsPauseBeforeIt() {
        val a = add("A")
        val s = store.startSession(a.id, 30.0)
        t.minutes(10.0); store.pauseSession()
        // An end only 20 seconds after the start still records one worked minute, and the adjusted
        // flag is kept on the session.
        store.setSessionEnd(s.id, s.startedAt + 20_000, "partial", adjusted = true)
        assertEquals(1.0, store.sessions.single().workedMin!!, 0.0)
        assertTrue(store.sessions.single().adjusted)
    }

    @Test fun moveOrKeepTimerForTheNextStep() {
        val a = add("A", steps = listOf("one" to 5.0, "two" to 15.0))
        store.startSession(a.id, 5.0)
        // Marks step one done by patching the step list directly, which leaves the timer on step
        // one.
        store.patchItem(a.id, mapOf("steps" to store.item(a.id)!!.steps.map { if (it.id == "one") it.o.with("done" to true) else it.o }))
        // stepToMoveTo offers the next undone step while the timer still points at a done one.
        assertEquals("two", store.stepToMoveTo()!!.id)
        // keepTimerForStep moves the timer to step two but keeps the 5 planned minutes, and after
        // that nothing is left to move to.
        store.keepTimerForStep()
        assertEquals("two", store.running!!.stepId)
        assertEquals(5.0, store.running!!.plannedMin, 0.0)
        assertNull(store.stepToMoveTo())
    }

    @Test fun overrunStatesAndStopChoices() {
        val a = add("A")
        val s = store.startSession(a.id, 10.0)
        val end = MiseStore.plannedEnd(s)
        // 14 minutes past the planned end is still OK, 15 minutes asks, and 120 minutes stops the
        // timer on its own.
        assertEquals(Overrun.State.OK, Overrun.state(s, end + 14 * 60_000.0))
        assertEquals(Overrun.State.ASK, Overrun.state(s, end + 15 * 60_000.0))
        assertEquals(Overrun.State.AUTOSTOP, Overrun.state(s, end + 120 * 60_000.0))
        // At 40 minutes over, the choices are the planned end, +15, +30 and the current time, with
        // the last labelled as keeping going until now.
        val choices = Overrun.stopChoices(s, end + 40 * 60_000.0)
        assertEquals(listOf(end, end + 15 * 60_000.0, end + 30 * 60_000.0, end + 40 * 60_000.0), choices.map { it.at })
        assertEquals("I really kept going, until now", choices.last().label)
        store.setSessionEnd(s.id, choices[1].at, "done")
        // Ending at the +15 choice records 10 planned + 15 = 25 worked minutes.
        assertEquals(25.0, store.sessions.single().workedMin!!, 0.0)
        store.startSession(a.id, 10.0)
        t.minutes(1.0); store.pauseSession()
        val paused = store.running!!
        // A paused timer stays OK for 239 minutes after the pause and reaches PAUSED_STOP at 240.
        assertEquals(Overrun.State.OK, Overrun.state(paused, paused.pausedAt!! + 239 * 60_000.0))
        assertEquals(Overrun.State.PAUSED_STOP, Overrun.state(paused, paused.pausedAt!! + 240 * 60_000.0))
    }

    // ── check-in, bills, memories, routines, settings ──

    @Test fun checkinReplacesTheDaysRecord() {
        store.checkin(1, 2, "08:30")
        // The second check-in replaces the first one, so the meds time set earlier is gone.
        store.checkin(3, 3)
        val c = store.checkinFor()!!
        assertEquals(3, c.int("energy"))
        assertNull(c.str("medsAt"))
        assertEquals(3, Insights.energyToday(c))
        // With no check-in the day's energy counts as 2.
        assertEquals(2, Insights.energyToday(null))
    }

    /**
     * The timeout fails the test rather than hanging if the stepping of a due date never stops.
     */
    @Test(timeout = 10_000) fun billsKeepMonthEndAcrossShortMonths() {
        val rec = store.addObligation("bill", "Card", 50000, "INR", "monthly", "2026-01-31", false, "https://pay.example")
        val id = rec.str("id")!!
        // Done on 2026-03-02: one month after 01-31 is 02-28, still in the past, so the date steps
        // again to 03-31.
        store.markObligationDone(id)
        // Past due: it steps past today, keeping the 31st as month end.
        assertEquals("2026-03-31", store.obligations.single().nextDue)
        // The third argument keeps day 31 as the target, so short months clamp to their last day.
        assertEquals("2026-02-28", MiseStore.nextDueAfter("2026-01-31", "monthly", 31))
        assertEquals("2026-04-30", MiseStore.nextDueAfter("2026-01-31", "quarterly", 31))
        // Weekly dates are not stepped by nextDueAfter, and the date comes back unchanged.
        assertEquals("2026-01-31", MiseStore.nextDueAfter("2026-01-31", "weekly"))
        // A past-due bill on a cadence that isn't stepped is still marked done, without hanging.
        val weekly = store.addObligation("bill", "Box", null, "INR", "weekly", "2026-02-01", false, null).str("id")!!
        store.markObligationDone(weekly)
        assertNotNull(store.obligations.single { it.id == weekly }.lastDoneAt)
        val once = store.addObligation("bill", "Fine", null, "INR", "once", "2026-03-05", false, null).str("id")!!
        store.markObligationDone(once)
        // A one-off bill is removed once it is done.
        assertTrue(store.obligations.none { it.id == once })
    }

    @Test fun memoriesAndRoutines() {
        // The subject is trimmed of its outer spaces.
        val m = store.addMemory("fact", "  Mum's birthday ", "12 May", "2026-05-11")
        // Patching remindOn to null clears the reminder.
        store.patchMemory(m.str("id")!!, mapOf("remindOn" to null))
        assertEquals("Mum's birthday", store.memories.single().subject)
        assertNull(store.memories.single().remindOn)
        store.deleteMemory(m.str("id")!!)
        assertEquals(0, store.memoryCount)

        // A null id creates a new routine; the id it returns is then used to update that routine.
        val r = store.saveRoutine(null, "Morning", "07:30", listOf(4, 0), listOf(Triple("s1", "Stretch", 5)))
        val id = r.str("id")!!
        // The update replaces the name and clears the time.
        store.saveRoutine(id, "Morning+", null, listOf(2), emptyList())
        val saved = store.routines.single()
        assertEquals("Morning+", saved.name)
        assertNull(saved.at)
        // Days come back sorted, from 4, 0 to 0, 4.
        assertEquals(listOf(0, 4), Routine(r).days)
        assertEquals(5, Routine(r).steps.single().min)
    }

    @Test fun setSettingsStampsEachChangedKey() {
        // Moves the clock a second on, so the stamps below can only come from this call.
        t.now += 1000
        store.setSettings(mapOf("name" to "Ana", "calm" to true))
        val s = store.settings
        assertEquals("Ana", s.name)
        assertTrue(s.calm)
        // Each changed key gets its own stamp at the current time, and updatedAt matches it.
        assertEquals(t.now.toDouble(), s.stamps!!.num("name")!!, 0.0)
        assertEquals(t.now.toDouble(), s.updatedAt, 0.0)
        // A key that was not set has no stamp.
        assertNull(s.stamps!!.num("wake"))
    }

    @Test fun docIsSavedAndReadBack() {
        val a = add("Keep me")
        store.setSettings(mapOf("name" to "Ana"))
        // A second store on the same storage reads back the item and the settings saved by the
        // first.
        val again = MiseStore(t.storage) { t.now }
        assertEquals("Keep me", again.item(a.id)!!.title)
        assertEquals("Ana", again.settings.name)
        // clearLocal empties the storage, so a new store on it starts with no items.
        again.clearLocal()
        assertTrue(MiseStore(t.storage) { t.now }.items.isEmpty())
        // Storage holding text that is not JSON gives an empty store.
        assertFalse(MiseStore(MemStorage("not json")) { t.now }.items.any())
    }
}
