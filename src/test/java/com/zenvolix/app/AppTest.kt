/*
 * Drives the whole application inside Robolectric and checks what a person would get outside the
 * app's own screens: the store written to disk, the running-timer notification and its buttons,
 * alarm-based nudges, the home-screen widget, calendar fetching and update checks. Every helper
 * reads the application, its store and the notification manager afresh. After a store change or
 * broadcast the tests idle the main looper so that queued work has run before anything is
 * asserted. The network tests run against LocalHttps and edit its page table between calls to
 * switch between a good answer and a failing one.
 */
package com.zenvolix.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zenvolix.app.data.Care
import com.zenvolix.app.data.Meals
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.NewItem
import com.zenvolix.app.data.Time
import com.zenvolix.app.data.jsonObjectOf
import com.zenvolix.app.data.with
import com.zenvolix.app.notify.MoWidget
import com.zenvolix.app.notify.TimerActionReceiver
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Getters rather than stored values, so every access reads the application Robolectric built
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MoApplication
    private val store get() = app.store
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Runs everything due on the main looper. Tests call it after a change so that work the app
     * posts to the main thread has run before notifications or alarms are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The running timer is looked up as notification id 1. This gives null when none is posted, as
     * after the task is finished.
     */
    private fun timer(): Notification? = shadowOf(nm).getNotification(1)
    /**
     * Button titles in order, so a test can compare the whole row and also rely on an index, such
     * as 0 for Pause or Resume.
     */
    private fun actions(n: Notification) = n.actions.map { it.title.toString() }
    /**
     * Broadcasts straight to TimerActionReceiver with an optional "extra" string, such as the meal
     * id for ATE, then idles so the receiver's effects are visible.
     */
    private fun send(action: String, extra: String? = null) {
        app.sendBroadcast(Intent(app, TimerActionReceiver::class.java).setAction(action).putExtra("extra", extra)); idle()
    }
    /**
     * Adds one item and returns it. Each step's title also serves as its id, and an empty step
     * list becomes null, so the item is created with no steps at all.
     */
    private fun add(title: String, lane: String = "next", steps: List<String> = emptyList()) =
        store.addItems(listOf(NewItem(title, lane = lane,
            steps = steps.map { jsonObjectOf("id" to it, "title" to it, "done" to false) }.ifEmpty { null })))[0]

    /**
     * Posting notifications needs POST_NOTIFICATIONS on recent Android versions, so every test
     * starts with it granted.
     */
    @Before fun up() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    @Test fun aChangeIsSavedToFilesAndReadBackAtStart() {
        val a = add("Keep me")
        val file = File(app.filesDir, "mise.json")
        // Saving happens off the test thread, so this polls every 20 ms, for up to 5 s, until the
        // file exists and contains the new id. If the deadline passes the loop just ends, and the
        // read below fails instead.
        val deadline = System.currentTimeMillis() + 5000
        while (!(file.exists() && file.readText().contains(a.id)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The next start reads the same file.
        assertEquals("Keep me", MiseStore(FileStorage(file)).item(a.id)!!.title)
    }

    @Test fun runningTimerNotificationFollowsTheSessionAndItsActionsDriveIt() {
        val a = add("Write", steps = listOf("outline", "draft"))
        // A 25-minute session on an item with steps. The notification's title is the first undone
        // step, "outline".
        store.startSession(a.id, 25.0); idle()
        var n = timer()!!
        assertEquals("outline", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Until "))
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertEquals(listOf("Pause", "+10 min", "Step done"), actions(n))
        // Index 0 is Pause while running and Resume while paused, so the same index toggles. The
        // notification is fetched again after each press because its buttons change.
        n.actions[0].actionIntent.send(); idle()
        assertNotNull(store.running!!.pausedAt)
        n = timer()!!
        assertEquals(listOf("Resume", "+10 min", "Step done"), actions(n))
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Paused"))
        n.actions[0].actionIntent.send(); idle()
        assertNull(store.running!!.pausedAt)
        // Index 1 is "+10 min": the planned 25 minutes become 35.
        timer()!!.actions[1].actionIntent.send(); idle()
        assertEquals(35.0, store.running!!.plannedMin, 0.0)
        // Index 2 is "Step done": it marks "outline" done, and the title moves on to the next
        // undone step, "draft".
        timer()!!.actions[2].actionIntent.send(); idle()
        assertTrue(store.item(a.id)!!.steps.first { it.id == "outline" }.done)
        assertEquals("draft", timer()!!.extras.getString(Notification.EXTRA_TITLE))
        // Over time: the session began 2 h ago.
        val run = store.running!!
        // Pushes the same session back as a remote copy whose startedAt is 2 h ago. Its updatedAt
        // is one higher, so the merge takes it. 120 minutes is past the 35 planned, so the run
        // counts as over time.
        store.applyRemote(store.data.with("sessions" to listOf(run.o.with("startedAt" to store.clock() - 7_200_000.0, "updatedAt" to run.updatedAt + 1))))
        idle()
        assertEquals("Over time, no rush. Done, more time, or switch?", timer()!!.extras.getString(Notification.EXTRA_TEXT))
        // DONE finishes the task: its lane becomes "done" and the timer notification is removed.
        send(TimerActionReceiver.DONE)
        assertEquals("done", store.item(a.id)!!.lane)
        assertNull(timer())

        // WATER and ATE act with no session running. ATE's extra names the meal that is marked as
        // eaten for today.
        send(TimerActionReceiver.WATER)
        assertNotNull(Care.of(store.settings).lastWater)
        send(TimerActionReceiver.ATE, "lunch")
        assertTrue(Meals.mealsFor(store.settings, store.today()).first { it.id == "lunch" }.ate)
    }

    @Test fun nudgesAreAlarmsThatPostWhileTheirGuardHoldsAndRepliesAct() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val tomorrow = Time.addDays(store.today(), 1)
        // A monthly bill due tomorrow. The returned record's id is read from it next.
        val bill = store.addObligation("bill", "Power", 120000, "INR", "monthly", tomorrow, false, null); idle()
        // The id is a JSON string, and its toString keeps the quotes, so they are trimmed off.
        val billId = bill["id"].toString().trim('"')
        val alarms = am.scheduledAlarms
        // Of all scheduled alarms, only those whose intent action is FIRE are kept here. A
        // separate REPLAN alarm is checked for on the next lines.
        val fire = alarms.mapNotNull { it.operation }.filter { shadowOf(it).savedIntent.action == "com.zenvolix.app.FIRE" }
        // The bill's alarm is picked as the FIRE alarm with kind "bill" whose id contains ":day:".
        val billAlarm = fire.first { shadowOf(it).savedIntent.getStringExtra("kind") == "bill" && shadowOf(it).savedIntent.getStringExtra("id")!!.contains(":day:") }
        assertTrue(alarms.any { shadowOf(it.operation!!).savedIntent.action == "com.zenvolix.app.REPLAN" })
        // Sending the saved PendingIntent delivers it just as the alarm going off would.
        billAlarm.send(); idle()
        val posted = shadowOf(nm).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Due today: Power") }
        assertEquals(listOf("Mark paid", "Open"), actions(posted))
        // "Mark paid" moves nextDue on past tomorrow. The day of the month is passed as
        // tomorrow.drop(8): for "2026-03-15" that is "15". The "Due today" notification is gone
        // afterwards.
        posted.actions[0].actionIntent.send(); idle()
        assertEquals(MiseStore.nextDueAfter(tomorrow, "monthly", tomorrow.drop(8).toInt()), store.obligations.single().nextDue)
        assertTrue(shadowOf(nm).allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Due today") })
        // Paid: the same alarm no longer posts, and the next plan dropped it.
        billAlarm.send(); idle()
        assertTrue(shadowOf(nm).allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Due today") })
        // After paying, no scheduled alarm carries the bill's id.
        assertTrue(am.scheduledAlarms.none { shadowOf(it.operation!!).savedIntent.getStringExtra("id")?.contains(billId) == true })
        // REPLAN plans again.
        am.scheduledAlarms.forEach { it.operation?.let { op -> app.getSystemService(AlarmManager::class.java).cancel(op) } }
        app.sendBroadcast(Intent(app, com.zenvolix.app.notify.AlarmReceiver::class.java).setAction("com.zenvolix.app.REPLAN")); idle()
        assertTrue(am.scheduledAlarms.isNotEmpty())
    }

    @Test fun widgetShowsNowItemStepCountdownPausedOrUpNext() {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        // Binds one widget instance that uses the widget_now layout.
        val id = awm.createWidget(MoWidget::class.java, R.layout.widget_now)
        // Reads the views freshly each time, so each check sees the latest update.
        fun text(v: Int) = awm.getViewFor(id).findViewById<TextView>(v).text.toString()
        // Only the first update is asked for by hand. The later adds and session changes reach the
        // widget with no call here.
        MoWidget.updateAll(app, store)
        assertEquals("Nothing in Now", text(R.id.widget_title))
        val a = add("Write", steps = listOf("outline"))
        // With Now empty, an item in "next" is shown under "Up next".
        assertEquals("Up next", text(R.id.widget_kicker))
        assertEquals("Write", text(R.id.widget_title))
        store.startSession(a.id, 25.0); idle()
        assertEquals("Now", text(R.id.widget_kicker))
        assertEquals("Step 1 of 1: outline", text(R.id.widget_step))
        assertEquals(View.VISIBLE, awm.getViewFor(id).findViewById<View>(R.id.widget_timer).visibility)
        assertTrue(text(R.id.widget_status).startsWith("left · until"))
        // Pausing hides the running countdown view. The status then shows the frozen remaining
        // time, 25:00.
        store.pauseSession(); idle()
        assertEquals(View.GONE, awm.getViewFor(id).findViewById<View>(R.id.widget_timer).visibility)
        assertTrue(text(R.id.widget_status).startsWith("Paused · 25:00"))
    }

    @Test fun calendarFetchesKeepsAndNamesErrors() = LocalHttps().use { web ->
        // 15:00 today, or tomorrow once that has passed: awake, and inside the nudge plan's 36 hours.
        val now = java.time.LocalDateTime.now()
        // Before 14:00 the event is today at 15:00, otherwise tomorrow. The pattern gives a
        // floating local time such as 20260302T150000.
        val at = (if (now.hour < 14) now.toLocalDate() else now.toLocalDate().plusDays(1)).atTime(15, 0)
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
        web.pages["/me.ics"] = 200 to "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:d\r\nDTSTART:${at}\r\nDURATION:PT1H\r\nSUMMARY:Dentist\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // A webcal link. The fetch is expected to hit /me.ics on the local https server.
        val link = "webcal://calendar.example/me.ics"
        runBlocking { Calendar.refresh(link, force = true) }
        idle()
        assertEquals(listOf("Dentist"), Calendar.state.value.events.map { it.title })
        assertNull(Calendar.state.value.error)
        // The event feeds the nudge plan: a heads-up before it.
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The event yields an alarm titled as a heads-up ten minutes before it.
        assertTrue(am.scheduledAlarms.any { shadowOf(it.operation!!).savedIntent.getStringExtra("title") == "Dentist in 10 min" })
        // A failed refresh keeps the last events and names the error.
        web.pages.remove("/me.ics")
        runBlocking { Calendar.refresh(link, force = true) }
        assertEquals(listOf("Dentist"), Calendar.state.value.events.map { it.title })
        assertTrue(Calendar.state.value.error!!.startsWith("The calendar didn't answer (404)"))
        // Kept across restarts.
        Calendar.init(app)
        assertEquals(listOf("Dentist"), Calendar.state.value.events.map { it.title })
        // A plain http link is refused with a message and is not fetched.
        runBlocking { Calendar.refresh("http://calendar.example/me.ics", force = true) }
        assertEquals("Use the https (or webcal) calendar link.", Calendar.state.value.error)
    }

    @Test fun updatesDecideCacheAndSnooze() = LocalHttps().use { web ->
        web.pages["/downloads/android.json"] = 200 to """{"versionCode":${BuildConfig.VERSION_CODE + 1},"versionName":"1.1","url":"https://elsewhere.example/x","notes":"Fixes"}"""
        runBlocking { Updates.check(app, force = true) }
        val info = Updates.available.value!!
        assertEquals("1.1", info.versionName)
        assertEquals("https://app.example/android", info.url)
        // The feed has no minVersionCode, so the update is optional.
        assertFalse(info.required)
        // later() snoozes the offer and clears it.
        Updates.later(app)
        assertNull(Updates.available.value)
        // The hit count is kept to show that the next check, which is not forced, makes no request
        // while snoozed.
        val hits = web.hits
        runBlocking { Updates.check(app) }
        assertEquals(hits, web.hits)
        assertNull(Updates.available.value)
        // minVersionCode now equals the new version, which is above the running build, so the
        // update is required, and later() no longer clears it.
        web.pages["/downloads/android.json"] = 200 to """{"versionCode":${BuildConfig.VERSION_CODE + 1},"versionName":"1.1","minVersionCode":${BuildConfig.VERSION_CODE + 1}}"""
        runBlocking { Updates.check(app, force = true) }
        assertTrue(Updates.available.value!!.required)
        Updates.later(app)
        assertNotNull(Updates.available.value)
    }
}
