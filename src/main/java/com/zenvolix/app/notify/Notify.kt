package com.zenvolix.app.notify

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenvolix.app.Calendar
import com.zenvolix.app.MainActivity
import com.zenvolix.app.MoApplication
import com.zenvolix.app.R
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Nudge
import com.zenvolix.app.data.Nudges
import com.zenvolix.app.data.Replies
import com.zenvolix.app.data.Time
import kotlin.math.max

/**
 * Android's surface for the plan in [Nudges].
 *
 * THE TIMER is an ongoing notification that asks to be promoted to a Live
 * Update: a countdown to the session's end, shown on the lock screen too.
 *
 * NUDGES are [AlarmManager] alarms at the instant each is due, posted as
 * notifications when they fire.
 */
object Notify {

    const val CH_TIMER = "timer"
    const val CH_TIMER_END = "timer_end"
    const val CH_REMINDERS = "reminders"

    /**
     * Reminders use their id's hashCode as the notification id. These two fixed ids are for the
     * timer only.
     */
    private const val ID_TIMER = 1
    private const val ID_TIMER_END = 2

    /** Which screen the app opens on. */
    const val EXTRA_OPEN = "open"

    /** Carried by reply broadcasts and the start-now intent. */
    const val EXTRA_DO = "do"
    const val EXTRA_REF = "ref"
    const val EXTRA_NID = "nid"

    /**
     * Creating a channel that already exists only updates its name and description. Importance the
     * user has changed stays as it is.
     */
    fun channels(ctx: Context) {
        val m = ctx.getSystemService(NotificationManager::class.java)
        m.createNotificationChannel(
            NotificationChannel(CH_TIMER, "Running timer", NotificationManager.IMPORTANCE_LOW).apply {
                description = "The countdown while a focus timer runs."
                setShowBadge(false)
            }
        )
        m.createNotificationChannel(
            NotificationChannel(CH_TIMER_END, "Timer done", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "When your focus timer ends."
            }
        )
        m.createNotificationChannel(
            NotificationChannel(CH_REMINDERS, "Reminders", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Start times, mealtimes, water and a walk."
            }
        )
    }

    /** Nudges can be posted: permission granted (33+) and not silenced in system settings. */
    fun enabled(ctx: Context): Boolean =
        canPost(ctx) && NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** The permission gate only. */
    fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * The request code is the only thing that separates these PendingIntents. With
     * FLAG_UPDATE_CURRENT, a match on the same code has its extras replaced by the latest call.
     */
    private fun openApp(ctx: Context, what: String, req: Int): PendingIntent = PendingIntent.getActivity(
        ctx,
        req,
        Intent(ctx, MainActivity::class.java)
            .putExtra(EXTRA_OPEN, what)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** A broadcast to [TimerActionReceiver] for one timer button. */
    fun action(ctx: Context, action: String, extra: String? = null): PendingIntent = PendingIntent.getBroadcast(
        ctx,
        (action + extra).hashCode(),
        Intent(ctx, TimerActionReceiver::class.java)
            .setAction(action)
            .putExtra("extra", extra),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** A reminder's quick-reply, as a broadcast to [TimerActionReceiver]. */
    private fun reply(ctx: Context, r: Replies.Reply, nid: Int): PendingIntent = PendingIntent.getBroadcast(
        ctx,
        ("reply" + r.action + r.ref + nid).hashCode(),
        Intent(ctx, TimerActionReceiver::class.java)
            .setAction(TimerActionReceiver.REPLY)
            .putExtra(EXTRA_DO, r.action)
            .putExtra(EXTRA_REF, r.ref)
            .putExtra(EXTRA_NID, nid),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** "Start now": opens the app on the focus screen with the reply's action and ref. */
    private fun startNow(ctx: Context, r: Replies.Reply, nid: Int): PendingIntent = PendingIntent.getActivity(
        ctx,
        ("start" + r.ref + nid).hashCode(),
        Intent(ctx, MainActivity::class.java)
            .putExtra(EXTRA_OPEN, "focus")
            .putExtra(EXTRA_DO, r.action)
            .putExtra(EXTRA_REF, r.ref)
            .putExtra(EXTRA_NID, nid)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** One reminder's drawable and its tint, or null for an icon without a picture. */
    private fun picture(icon: String?): Pair<Int, Int>? = when (icon) {
        "water" -> R.drawable.notify_water to 0xFF2F8FE8.toInt()
        "meal" -> R.drawable.notify_meal to 0xFFF28C28.toInt()
        "walk" -> R.drawable.notify_walk to 0xFF23A15C.toInt()
        "bill" -> R.drawable.notify_bill to 0xFFD9A21B.toInt()
        "start" -> R.drawable.notify_start to 0xFFE2574C.toInt()
        "memory" -> R.drawable.notify_memory to 0xFF8A63E0.toInt()
        "timer" -> R.drawable.notify_timer to 0xFFE2574C.toInt()
        else -> null
    }

    /**
     * Paint the running timer, or take it down when nothing runs. Also
     * refreshes the widget.
     */
    fun updateTimer(ctx: Context, store: MiseStore) {
        val nm = NotificationManagerCompat.from(ctx)
        val run = store.running
        // The widget refreshes before any early return, even when nothing runs or posting isn't
        // allowed.
        MoWidget.updateAll(ctx, store)
        // With no run, both the countdown and any "timer done" notice are removed.
        if (run == null) {
            nm.cancel(ID_TIMER)
            nm.cancel(ID_TIMER_END)
            return
        }
        // Without permission the existing notification is left as drawn, not cancelled.
        if (!canPost(ctx)) return // keep what's drawn

        val now = store.clock().toDouble()
        val item = store.item(run.itemId)
        // The first step not yet done. It is null when the item is missing or all steps are done,
        // and then the title and buttons fall back to the item.
        val step = item?.steps?.firstOrNull { !it.done }
        val end = MiseStore.sessionEnd(run, now)
        val paused = run.pausedAt != null
        // A paused run is never over, however long ago its end passed.
        val over = !paused && end < now

        // While the run is not over, a "timer done" notification no longer applies.
        if (!over) nm.cancel(ID_TIMER_END)

        // Falls back from the step to the item, then to the run's own title.
        val title = step?.title ?: item?.title ?: run.title
        val body = if (paused) {
            "Paused · ${Time.countdown(max(0.0, end - now))} left. Your time is saved."
        } else if (over) {
            "Over time, no rush. Done, more time, or switch?"
        } else {
            "Until ${Time.clock(end)}" + (step?.let { " · ${item.title}" } ?: "")
        }

        val b = NotificationCompat.Builder(ctx, CH_TIMER)
            .setSmallIcon(R.drawable.ic_stat_mo)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // shown in full on the lock screen
            .setContentIntent(openApp(ctx, "focus", ID_TIMER))
            .setRequestPromotedOngoing(true)

        if (!paused) {
            // The chip shows whole minutes left plus one, never below 1. For example, 90,000 ms
            // left gives 1 + 1 = "2m".
            b.setWhen(end.toLong()).setShowWhen(true)
                .setUsesChronometer(true).setChronometerCountDown(!over)
            // Minutes left, rounded up, for the status-bar chip.
            b.setShortCriticalText(if (over) "Over" else "${max(1, ((end - now) / 60_000).toLong() + 1)}m")
        } else {
            // A paused timer shows no time, since the countdown is frozen.
            b.setShowWhen(false).setShortCriticalText("Paused")
        }

        // Three actions: resume/pause · +10 · the end button.
        if (paused) {
            b.addAction(0, "Resume", action(ctx, TimerActionReceiver.RESUME))
        } else {
            b.addAction(0, "Pause", action(ctx, TimerActionReceiver.PAUSE))
        }
        b.addAction(0, "+10 min", action(ctx, TimerActionReceiver.EXTEND))
        // The last button finishes the current step when there is one, otherwise the whole run.
        b.addAction(
            0,
            if (step != null) "Step done" else "Done",
            action(ctx, if (step != null) TimerActionReceiver.STEP_DONE else TimerActionReceiver.DONE),
        )

        // A failure to post is ignored.
        runCatching { nm.notify(ID_TIMER, b.build()) }
    }

    /** Clear the "timer done" notification. */
    fun clearTimerEnd(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(ID_TIMER_END)

    /** Post one nudge as a notification. Fired by [AlarmReceiver]. */
    fun post(ctx: Context, n: Nudge) {
        if (!canPost(ctx)) return
        // Halfway and guard nudges share the high-importance timer-end channel with the timer's
        // end.
        val isTimer = n.kind == "timer" || n.kind == "halfway" || n.kind == "guard"

        val b = NotificationCompat.Builder(ctx, if (isTimer) CH_TIMER_END else CH_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_mo)
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
            .setAutoCancel(true)
            .setCategory(if (isTimer) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openApp(ctx, n.route ?: if (isTimer) "focus" else "now", n.id.hashCode()))

        // A timer's end always takes the timer-end id, so a newer one replaces it.
        val nid = if (n.kind == "timer") ID_TIMER_END else n.id.hashCode()

        // The reminder's picture and its reply buttons.
        val look = Replies.look(n)
        picture(look.icon)?.let { (res, tint) ->
            b.setColor(tint)
            // If decoding fails or yields null, the tint is still set and the large icon is
            // skipped.
            runCatching { BitmapFactory.decodeResource(ctx.resources, res) }.getOrNull()?.let(b::setLargeIcon)
        }
        for (r in look.replies) {
            // "open" uses request code nid + 1 because openApp intents differ only in extras,
            // which PendingIntent matching ignores. Reusing nid would overwrite the content
            // intent's extras for a reminder, whose nid equals n.id.hashCode().
            val pi = when (r.action) {
                // "start" and "open" go to the app; every other reply is a broadcast.
                "start" -> startNow(ctx, r, nid)
                "open" -> openApp(ctx, n.route ?: "now", nid + 1)
                else -> reply(ctx, r, nid)
            }
            b.addAction(0, r.title, pi)
        }

        // Extend and Done appear only on a timer's own end. The ":over" and ":paused" ids are left
        // out.
        if (n.kind == "timer" && !n.id.contains(":over") && !n.id.contains(":paused")) {
            b.addAction(0, "+10 min", action(ctx, TimerActionReceiver.EXTEND))
            b.addAction(0, "Done", action(ctx, TimerActionReceiver.DONE))
        }

        // Posting errors are swallowed, as with the timer.
        runCatching { NotificationManagerCompat.from(ctx).notify(nid, b.build()) }
    }

    // --- AlarmManager scheduling ---------------------------------------------

    private const val PREFS = "mo.alarms"

    /**
     * The PendingIntent for one nudge's alarm, by id.
     *
     * Alarms are told apart by the id-specific data URI, which Android compares
     * when matching PendingIntents, so the request code can stay 0.
     */
    private fun alarmIntent(ctx: Context, n: Nudge?, id: String): PendingIntent = PendingIntent.getBroadcast(
        ctx,
        0,
        Intent(ctx, AlarmReceiver::class.java)
            .setAction(AlarmReceiver.FIRE)
            .setData(Uri.parse("mo://nudge/" + Uri.encode(id)))
            .apply {
                // A null nudge builds an intent only for cancelling. Matching uses the action,
                // data URI and component, not the extras, so it still finds the scheduled alarm
                // for this id.
                if (n != null) {
                    putExtra("id", n.id); putExtra("kind", n.kind)
                    putExtra("title", n.title); putExtra("body", n.body)
                    putExtra("itemId", n.itemId); putExtra("at", n.fireAt)
                    putExtra("route", n.route)
                }
            },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Android 12+ only. Without this, nudges still fire, just not exactly on time. */
    fun canExact(am: AlarmManager): Boolean =
        Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()

    fun canExact(ctx: Context): Boolean =
        canExact(ctx.getSystemService(AlarmManager::class.java))

    /** The special-access screen for exact alarms. */
    fun openExactAlarmSettings(ctx: Context) {
        // The exact-alarm settings screen exists only from Android 12.
        if (Build.VERSION.SDK_INT < 31) return
        // Any failure to start the settings screen is ignored.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + ctx.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Sync the scheduled alarms to the plan. The plan is recomputed, alarms
     * whose ids dropped out are cancelled, the rest are (re)scheduled, and the
     * set of ids is stored so they can be cancelled later. A re-plan alarm is
     * set as well.
     */
    fun reschedule(ctx: Context, store: MiseStore) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Ids from the previous sync. Empty on first run, so nothing is cancelled then.
        val previous: Set<String> = sp.getStringSet("ids", emptySet()) ?: emptySet()
        val plan = Nudges.plan(store, events = Calendar.state.value.events)
        // Duplicate ids in the plan collapse to one entry. Only the last nudge with that id keeps
        // its alarm.
        val live = plan.map { it.id }.toSet()

        // Ids no longer planned lose their alarms before anything is scheduled.
        for (gone in previous - live) am.cancel(alarmIntent(ctx, null, gone))

        // Checked once per sync, not once per nudge.
        val exact = canExact(am)
        for (n in plan) {
            // Scheduling again with a matching PendingIntent replaces the earlier alarm for the
            // same id, and FLAG_UPDATE_CURRENT refreshes the extras it carries.
            val pi = alarmIntent(ctx, n, n.id)
            val isTimer = n.kind == "timer" || n.kind == "halfway" || n.kind == "guard"

            // setExact* and setAlarmClock can throw SecurityException when exact-alarm access is
            // revoked after canExact was checked.
            try {
                when {
                    // A timer's end is an alarm clock when exact alarms are allowed.
                    n.kind == "timer" && exact ->
                        am.setAlarmClock(
                            AlarmManager.AlarmClockInfo(n.fireAt, openApp(ctx, "focus", ID_TIMER)),
                            pi,
                        )
                    exact && isTimer -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.fireAt, pi)
                    exact -> am.setExact(AlarmManager.RTC_WAKEUP, n.fireAt, pi)
                    else -> am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.fireAt, pi)
                }
            } catch (e: SecurityException) {
                // Exact alarms not allowed after all: fall back to an inexact one.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.fireAt, pi)
            }
        }
        // Written only after every alarm is set, so the next sync cancels exactly the ids
        // scheduled here. apply() writes asynchronously.
        sp.edit().putStringSet("ids", live).apply()

        // Plan again in six hours.
        val wake = PendingIntent.getBroadcast(
            ctx, 7,
            Intent(ctx, AlarmReceiver::class.java).setAction(AlarmReceiver.REPLAN),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // RTC rather than RTC_WAKEUP, so the re-plan never wakes the device by itself and runs at
        // the next wake after the delay. Request code 7 and its own action keep it apart from
        // nudge alarms.
        am.setAndAllowWhileIdle(AlarmManager.RTC, store.clock() + REPLAN_MS, wake)
    }

    /**
     * 6 × 60 × 60,000 = 21,600,000 ms.
     */
    private const val REPLAN_MS = 6 * 60 * 60_000L

    fun debugPostAll(ctx: Context, @Suppress("UNUSED_PARAMETER") store: MiseStore) {}
}

/** The application context as [MoApplication]. */
internal fun Context.app(): MoApplication = applicationContext as MoApplication
