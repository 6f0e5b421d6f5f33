/*
 * Tests the main flows through the screen: the add sheet, a focus session from start to summary,
 * splitting a task into steps, drift handling, intents that open routes or start a session, tabs
 * and settings, and overrun with picture-in-picture. Items are added to the store directly, and
 * results are checked both on the screen and in the store. down() closes the screen
 * unconditionally, so every test must set s.
 */
package com.zenvolix.app

import android.content.Intent
import com.zenvolix.app.data.NewItem
import com.zenvolix.app.data.jsonObjectOf
import com.zenvolix.app.data.with
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class UiTest {
    private lateinit var s: Screen
    private val store get() = s.app.store
    @After fun down() { s.close() }

    /**
     * Each step gets 5 minutes, and its title doubles as its id.
     */
    private fun add(title: String, lane: String = "next", vararg steps: String) =
        store.addItems(listOf(NewItem(title, lane = lane,
            steps = steps.map { jsonObjectOf("id" to it, "title" to it, "min" to 5, "done" to false) }.ifEmpty { null })))[0]

    @Test fun typedAddFromTheAddSheet() {
        s = Screen.start().onboarded()
        s.click("Today").click("Add a task")
        // One task per line. Lines starting with "- " become steps of the task above: "Groceries"
        // gets milk and eggs.
        s.type("One task a line", "Groceries\n- milk\n- eggs\nCall the bank")
        s.click("Add")
        assertEquals(listOf("Groceries", "Call the bank"), store.lane("next").map { it.title })
        assertEquals(listOf("milk", "eggs"), store.lane("next")[0].steps.map { it.title })
        s.expect("2 added to Up next.")
    }

    @Test fun startFocusPauseResumeExtendStepDoneFinishAndSummary() {
        s = Screen.start().onboarded()
        val a = add("Write", "now", "outline", "draft")
        // The idle comes first, so the Now card with the new item and its Start button is drawn.
        s.idle(100).click("Start")
        val run = store.running!!
        assertEquals(a.id, run.itemId)
        s.expect("Focusing on Write")
        s.click("Pause")
        assertNotNull(store.running!!.pausedAt)
        s.click("Resume")
        assertNull(store.running!!.pausedAt)
        s.click("Add 10 minutes")
        // Compared with the plannedMin the session started with, so the test holds whatever the
        // default length is.
        assertEquals(run.plannedMin + 10, store.running!!.plannedMin, 0.0)
        s.click("Step done")
        assertTrue(store.item(a.id)!!.steps.first().done)
        // The extra second lets the finish summary appear.
        s.click("Finish task").idle(1000)
        assertEquals("done", store.item(a.id)!!.lane)
        assertNull(store.running)
        s.expect("Nicely done")
    }

    @Test fun makeItSmallerFromFocus() {
        s = Screen.start().onboarded()
        val a = add("Taxes", "now", "find the form")
        // "Make it smaller" opens a steps editor. Its saved lines replace the old step "find the
        // form".
        s.idle(100).click("Start").click("Make it smaller")
        s.type("One step a line", "open the drawer\nfind the folder")
        s.click("Save steps")
        assertEquals(listOf("open the drawer", "find the folder"), store.item(a.id)!!.steps.map { it.title })
    }

    @Test fun driftReviewAddsBackOrLetsGo() {
        s = Screen.start().onboarded()
        val a = add("Old one"); val b = add("Older one")
        val yesterday = com.zenvolix.app.data.Time.addDays(store.today(), -1)
        // Both items are backdated to yesterday with updatedAt one higher so the merge accepts
        // them. rollover() then moves them out of the active lanes.
        store.applyRemote(store.data.with("items" to store.items.map { it.o.with("plannedFor" to yesterday, "updatedAt" to it.updatedAt + 1) }))
        store.rollover(); s.idle(100)
        s.click("Today").click("Review")
        // "Let go" and "Add back" act on one item each. The test checks only that both end up in
        // "letgo" or "next" and that "drifted" is empty.
        s.click("Let go")
        assertEquals(1, store.lane("letgo").size)
        s.click("Add back")
        assertEquals(setOf(a.id, b.id), (store.lane("letgo") + store.lane("next")).map { it.id }.toSet())
        assertTrue(store.lane("drifted").isEmpty())
    }

    @Test fun openAndReplyIntents() {
        s = Screen.start().onboarded()
        val a = add("Call vet", "now")
        // The "open" extra picks a route: "saved:admin" shows the bills list, which is empty here.
        s.controller.newIntent(Intent().putExtra("open", "saved:admin")); s.idle(100)
        s.expect("No bills yet.")
        // A notification's "Start now": the reply runs once and focus opens.
        s.controller.newIntent(Intent().putExtra("open", "focus").putExtra("do", "start").putExtra("ref", a.id)); s.idle(100)
        assertEquals(a.id, store.running!!.itemId)
        s.expect("Focusing on Call vet")
        // After leaving focus, the Now tab offers to return to the running session.
        s.back().click("Now").expect("Open focus")
        s.controller.newIntent(Intent().putExtra("open", "day")); s.idle(100)
        s.expect("This week")
    }

    @Test fun tabsAndRoutes() {
        s = Screen.start().onboarded()
        s.click("Saved")
        s.expect("Memories")
        s.click("You").click("Settings")
        // The toggle is written to the store's settings at once.
        s.click("Calm mode (less motion)")
        assertTrue(store.settings.calm)
        s.click("You")
        s.expect("Account")
        s.click("Now")
        s.expect("Nothing in Now")
    }

    @Test fun overrunAsksWhenYouStoppedAndPipShowsTheTimer() {
        s = Screen.start().onboarded()
        val a = add("Long one", "now")
        s.idle(100).click("Start")
        val run = store.running!!
        // The timer ended 20 minutes ago.
        store.applyRemote(store.data.with("sessions" to listOf(run.o.with("startedAt" to run.startedAt - (run.plannedMin + 20) * 60_000, "updatedAt" to run.updatedAt + 1))))
        // Idles past one second before the prompt is expected to appear.
        s.idle(1100).expect("Still going?")
        // This answer records the session as adjusted, with workedMin equal to the planned length
        // rather than the full elapsed time.
        s.click("When the timer ended")
        val ended = store.sessions.single()
        assertTrue(ended.adjusted)
        assertEquals(run.plannedMin, ended.workedMin!!, 0.0)

        store.startSession(a.id, 25.0)
        // With picture-in-picture on, the compact view shows the new 25-minute timer and the
        // item's title.
        s.activity.onPictureInPictureModeChanged(true, s.activity.resources.configuration)
        s.idle(100).expect("25:00 left").expect("Long one")
    }
}
