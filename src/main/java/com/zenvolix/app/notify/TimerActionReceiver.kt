/*
 * Turns notification action broadcasts into calls on the store from ctx.app(), so timer, step,
 * water, meal and reply actions apply without opening the app. onReceive switches on the intent's
 * action string, and an unknown action does nothing. Done and extend also clear the timer-end
 * notification. Water and ate cancel every notification of the app, then rebuild the timer
 * notification from the updated store. Reply cancels only the notification whose id came with the
 * intent.
 */
package com.zenvolix.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.zenvolix.app.data.Care
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.Meals
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Replies
import com.zenvolix.app.data.Session
import com.zenvolix.app.data.Step
import kotlinx.serialization.json.JsonObject

/** Notification action -> the store, without launching the app, through the same
 * [MiseStore] the rest of the UI drives. */
class TimerActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val store = ctx.app().store
        // The running session is read once before the switch, and DONE and STEP_DONE use this
        // value. When it is null, DONE only clears the timer-end notification.
        val running = store.running
        when (intent.action) {
            PAUSE -> store.pauseSession()
            RESUME -> store.resumeSession()
            DONE -> {
                running?.let { s -> store.complete(s.itemId) }
                Notify.clearTimerEnd(ctx)
            }
            EXTEND -> { store.extendSession(10.0); Notify.clearTimerEnd(ctx) }
            STEP_DONE -> {
                // tick the next unchecked step of the running item.
                val s = running
                val item = s?.let { store.item(it.itemId) }
                // Takes the first step in list order whose done flag is false. With no steps, or
                // with every step done, nothing is toggled.
                val next = item?.steps?.firstOrNull { !it.done }
                if (s != null && next != null) store.toggleStep(s.itemId, next.id)
            }
            // "Drink water" / "Ate" from a notification, routed through the store.
            WATER -> {
                store.setSettings(mapOf("care" to Care.withWater(store.settings, store.clock())))
                NotificationManagerCompat.from(ctx).cancelAll()
                Notify.updateTimer(ctx, store)
            }
            // Without an "extra" string the whole branch is skipped, so no notification is
            // cancelled or refreshed.
            ATE -> intent.getStringExtra("extra")?.let { name ->
                store.setSettings(mapOf("meals" to Meals.withAte(store.settings, name, true, store.today())))
                NotificationManagerCompat.from(ctx).cancelAll()
                Notify.updateTimer(ctx, store)
            }
            REPLY -> {
                // An inline reply button on a notification: apply it, then dismiss that
                // notification.
                intent.getStringExtra(Notify.EXTRA_DO)?.let { action ->
                    Replies.apply(store, action, intent.getStringExtra(Notify.EXTRA_REF))
                }
                // Runs even when EXTRA_DO is missing. A missing EXTRA_NID falls back to 0, so
                // notification id 0 is cancelled.
                NotificationManagerCompat.from(ctx)
                    .cancel(intent.getIntExtra(Notify.EXTRA_NID, 0))
            }
        }
    }

    /**
     * Each value must equal an action string that a notification puts on its intent. Otherwise
     * onReceive matches no branch.
     */
    companion object {
        const val PAUSE = "com.zenvolix.app.PAUSE"
        const val RESUME = "com.zenvolix.app.RESUME"
        const val DONE = "com.zenvolix.app.DONE"
        const val EXTEND = "com.zenvolix.app.EXTEND"
        const val STEP_DONE = "com.zenvolix.app.STEP_DONE"
        const val WATER = "com.zenvolix.app.WATER"
        const val ATE = "com.zenvolix.app.ATE"
        const val REPLY = "com.zenvolix.app.REPLY"
    }
}
