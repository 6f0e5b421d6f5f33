/*
 * Tests the Today tab through Screen: header counts, the check-in card, the week strip, drifted
 * items, Up next, the Later and Done sections and the hours grid with calendar events. The last
 * test calls layLanes directly without a screen. Most tests check in first, so that the check-in
 * card is not on the page.
 */
package com.zenvolix.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.zenvolix.app.data.NewItem
import com.zenvolix.app.data.Time
import com.zenvolix.app.data.with
import com.zenvolix.app.ui.Block
import com.zenvolix.app.ui.layLanes
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TodayTest {
    private lateinit var s: Screen
    private val store get() = s.app.store
    /**
     * The guard is needed because the layLanes test never builds a screen.
     */
    @After fun down() { if (::s.isInitialized) s.close() }

    private fun today() = store.today()
    private fun add(title: String, lane: String = "next", startAt: String? = null) =
        store.addItems(listOf(NewItem(title, lane = lane, startAt = startAt)))[0]
    /**
     * Records a check-in for today, which the first test shows removes the CHECK-IN card.
     */
    private fun checkedIn() = store.checkin(2, 2)

    @Test fun headerCountsAndCheckinSavesAndGoesAway() {
        s = Screen.start().onboarded()
        add("One"); add("Two")
        val done = add("Three"); store.complete(done.id)
        // Two items wait in "next" and one was completed, hence "2 to do · 1 done".
        s.click("Today").expect("2 to do · 1 done").expect("CHECK-IN")
        s.click("Okay").click("Fine")
        // Tapping "Fine" stores an energy of 2.
        assertEquals(2, store.checkinFor()!!["energy"].toString().toInt())
        assertFalse(s.has("CHECK-IN"))
    }

    @Test fun weekStripPicksAnotherDayAndBack() {
        s = Screen.start().onboarded()
        checkedIn()
        val tomorrow = LocalDate.parse(Time.addDays(today(), 1))
        add("Dentist", "later", Time.iso(Time.at(tomorrow.toString(), "15:00")))
        // The day cell's accessible label: short weekday name, day of month and ", has tasks",
        // because tomorrow holds the Dentist item. It uses the default locale, as the screen does.
        val cell = "${tomorrow.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())} ${tomorrow.dayOfMonth}, has tasks"
        s.click("Today").click(cell)
        s.expect("Tomorrow").expect("Dentist").click("Back to today")
        assertFalse(s.has("Back to today"))
    }

    @Test fun driftedBannerAddsBack() {
        s = Screen.start().onboarded()
        checkedIn()
        val a = add("Old")
        // Moves every item's plannedFor two days back with updatedAt one higher, so the merge
        // accepts it. rollover() then treats the item as unfinished from before today.
        store.applyRemote(store.data.with("items" to store.items.map { it.o.with("plannedFor" to Time.addDays(today(), -2), "updatedAt" to it.updatedAt + 1) }))
        store.rollover()
        s.click("Today").expect("1 unfinished from before today").click("Add it")
        // "Add it" puts the drifted item back in "next".
        assertEquals("next", store.item(a.id)!!.lane)
    }

    @Test fun upNextShowsNowAndQueuedItemsWithStart() {
        s = Screen.start().onboarded()
        checkedIn()
        add("Doing", "now"); val q = add("Queued")
        // The Now item appears as a row that opens it, and the queued item is listed beside it.
        s.click("Today").expect("Doing now: Doing. Open it").expect("Queued")
        s.click("Start Queued")
        // "Start Queued" makes the queued item the Now item, and the page stays on Today.
        assertEquals(q.id, store.nowItem!!.id)
        s.expect("Hi Ana")
    }

    @Test fun laterToUpNextAndDoneToday() {
        s = Screen.start().onboarded()
        checkedIn()
        val l = add("Someday maybe", "later")
        val d = add("Finished"); store.complete(d.id)
        // Later is scrolled into view and clicked open before its item's "Add to Up next" can be
        // reached.
        s.click("Today").scrollTo("Later").click("Later").click("Add to Up next")
        assertEquals("next", store.item(l.id)!!.lane)
        // The Done today row shows the completion time in clock format.
        s.scrollTo("Done today").click("Done today").expect("Done at ${Time.clock(store.item(d.id)!!.doneAt!!)}")
    }

    @Test fun calendarEventAndTimedTasksShareTheHoursGrid() = LocalHttps().use { web ->
        s = Screen.start().onboarded()
        checkedIn()
        // Today as yyyyMMdd, for a floating 23:00 start in the feed below.
        val day = today().replace("-", "")
        web.pages["/cal.ics"] = 200 to "BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:x\nDTSTART:${day}T230000\nDURATION:PT30M\nSUMMARY:Late call\nEND:VEVENT\nEND:VCALENDAR\n"
        store.setSettings(mapOf("icsUrl" to "https://calendar.example/cal.ics"))
        s.click("Today")
        val end = System.currentTimeMillis() + 10_000
        // The calendar is fetched in the background after the link is set. This polls for up to 10
        // s, sleeping and then idling the screen so new state is drawn.
        while (!s.has("Late call") && System.currentTimeMillis() < end) { Thread.sleep(50); s.idle(50) }
        s.expect("23:00–23:30 Late call")
        s.scrollTo("Hours of Today")
        val grid = s.node("Hours of Today. Tap to plan a task.").boundsInRoot
        val density = s.activity.resources.displayMetrics.density
        // Two hours below the first hour row (wake, 08:00).
        s.tap(Offset(grid.center.x, grid.top + (8 + 2 * 48 + 4) * density))
        s.expect("Plan at 10:00").type("A task for", "Stretch").click("Plan it")
        val planned = store.items.single { it.title == "Stretch" }
        // The planned task's startAt parses to exactly 10:00 today.
        assertEquals(Time.at(today(), "10:00").toDouble(), Time.parseIso(planned.startAt!!), 0.0)
        assertTrue(s.has("Planned for 10:00."))
        // A timed task is shown once, as a block on the grid, and opens its sheet.
        assertEquals(1, s.texts().count { it.contains("Stretch") })
        s.expect("10:00–10:30 Stretch")
        // A task that overlaps the event shares the width with it, side by side.
        add("Walk", "later", Time.iso(Time.at(today(), "23:15")))
        s.idle(100)
        // Scrolls to the 22:00 row so that the 23:00 blocks are laid out and have bounds.
        s.scrollTo("22:00")
        val call = s.node("23:00–23:30 Late call").boundsInRoot
        val walk = s.node("23:15–23:45 Walk").boundsInRoot
        // The call keeps the left lane, the walk sits to its right, and each gets under half the
        // grid's width.
        assertTrue(call.right <= walk.left && walk.width < grid.width / 2)
        assertTrue(s.click("23:15–23:45 Walk").has("Break it into steps"))
    }

    @Test fun overlappingBlocksTakeTheFirstFreeLaneAndARunSharesItsLaneCount() {
        // Block with from and to given in minutes and stored in milliseconds. The id is the start
        // minute.
        fun b(from: Int, to: Int) = Block("$from", from * 60_000L, to * 60_000L, "", "", Color.Gray, "task")
        val blocks = listOf(b(600, 660), b(630, 690), b(660, 720), b(780, 840))
        layLanes(blocks)
        // Tracing it: 600–660 takes lane 0 and 630–690 lane 1. 660–720 takes lane 0 again, since
        // the first block ends exactly when it starts. Those three form one run of 2 lanes.
        // 780–840 touches nothing, so it has 1 lane.
        assertEquals(listOf(0 to 2, 1 to 2, 0 to 2, 0 to 1), blocks.map { it.lane to it.lanes })
    }
}
