/*
 * Renders the home-screen widget from store state. Every update goes through updateAll, which
 * finds all placed instances and builds one RemoteViews via render. That same view is then applied
 * to all of them. render shows one of three states: no Now item, which shows the first Next item
 * or an empty prompt; a Now item without its own session, which is ready to start; or that item's
 * running session, which is shown as paused text or as a live countdown.
 */
package com.zenvolix.app.notify

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.zenvolix.app.MainActivity
import com.zenvolix.app.MoApplication
import com.zenvolix.app.R
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Time
import kotlin.math.roundToLong

/**
 * The home-screen "Now" widget. Purely a RemoteViews surface: it reads the store
 * and renders the current (or next) item, with the native countdown Chronometer
 * filling the timer cell for a running focus session. No state of its own.
 */
class MoWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // The ids passed in are not used, because updateAll looks up every instance id itself.
        updateAll(ctx, (ctx.applicationContext as MoApplication).store)
    }

    companion object {
        fun updateAll(ctx: Context, store: MiseStore) {
            val awm = AppWidgetManager.getInstance(ctx) ?: return
            // Lookup failures and an empty id list both end quietly without rendering anything.
            val ids = runCatching {
                awm.getAppWidgetIds(ComponentName(ctx, MoWidget::class.java))
            }.getOrNull() ?: return
            if (ids.isEmpty()) return
            val views = render(ctx, store)
            runCatching { awm.updateAppWidget(ids, views) }
        }

        private fun render(ctx: Context, store: MiseStore): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_now)
            val nowMs = store.clock()
            val item = store.nowItem
            val running = store.running

            // Tap anywhere → open the app (straight to focus if a timer is live).
            val open = Intent(ctx, MainActivity::class.java)
                .putExtra(Notify.EXTRA_OPEN, if (running != null) "focus" else "now")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // With a fixed request code and FLAG_UPDATE_CURRENT, each render replaces the extras
            // of the same PendingIntent, so a tap opens whatever target the latest render chose.
            val pi = PendingIntent.getActivity(ctx, 41, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            v.setOnClickPendingIntent(R.id.widget_root, pi)

            if (item == null) {
                val next = store.lane("next").firstOrNull()
                v.setTextViewText(R.id.widget_kicker, if (next != null) "Up next" else "Now")
                v.setTextViewText(R.id.widget_title, next?.title ?: "Nothing in Now")
                v.setTextViewText(R.id.widget_step, if (next != null) "Tap to start" else "Tap to add something")
                v.setViewVisibility(R.id.widget_timer, View.GONE)
                v.setTextViewText(R.id.widget_status, "")
                return v
            }

            // The first unfinished step is shown by its position; with steps done, open, open, it
            // reads Step 2 of 3.
            val step = item.steps.firstOrNull { !it.done }
            v.setTextViewText(R.id.widget_kicker, "Now")
            v.setTextViewText(R.id.widget_title, item.title)
            v.setTextViewText(R.id.widget_step,
                if (step != null) "Step ${item.steps.indexOf(step) + 1} of ${item.steps.size}: ${step.title}" else "")

            // A session running for a different item leaves the timer hidden and shows the
            // ready-to-start text.
            if (running != null && running.itemId == item.id) {
                val end = MiseStore.sessionEnd(running, nowMs.toDouble())
                val rem = end - nowMs
                if (running.pausedAt != null) {
                    v.setViewVisibility(R.id.widget_timer, View.GONE)
                    // Overrun is clamped so that a paused session shows zero left, never a
                    // negative time.
                    v.setTextViewText(R.id.widget_status, "Paused · ${Time.countdown(rem.coerceAtLeast(0.0))} left")
                } else {
                    // The Chronometer base uses the elapsedRealtime timebase, so the remaining
                    // wall-clock milliseconds are added to it; 90000 ms left puts the base 90 s
                    // ahead of the current elapsed time.
                    val base = SystemClock.elapsedRealtime() + rem.roundToLong()
                    v.setViewVisibility(R.id.widget_timer, View.VISIBLE)
                    // RemoteViews Chronometer counts down toward base.
                    v.setChronometer(R.id.widget_timer, base, null, true)
                    // Once rem reaches zero, counting down is turned off, so the chronometer
                    // counts up from base and shows the time over.
                    v.setChronometerCountDown(R.id.widget_timer, rem > 0)
                    v.setTextViewText(R.id.widget_status,
                        if (rem > 0) "left · until ${Time.clock(end)}" else "over time, no rush")
                }
            } else {
                v.setViewVisibility(R.id.widget_timer, View.GONE)
                v.setTextViewText(R.id.widget_status, "Ready to start · tap to begin")
            }
            return v
        }
    }
}
