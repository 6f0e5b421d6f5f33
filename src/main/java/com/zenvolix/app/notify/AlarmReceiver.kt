/*
 * Handles alarm broadcasts for nudges. A FIRE broadcast that carries an id is checked by guardOk
 * against the current store state. If the nudge is still relevant, it is posted as a Nudge built
 * from the intent's extras. Every broadcast that gets past the id check, REPLAN included, then
 * refreshes the timer notification and reschedules alarms, in that order.
 */
package com.zenvolix.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.Meals
import com.zenvolix.app.data.Memory
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Nudge
import com.zenvolix.app.data.Obligation
import com.zenvolix.app.data.Routine
import com.zenvolix.app.data.Session
import com.zenvolix.app.data.Time

/**
 * Fires timed nudges, then refreshes the timer notification and reschedules on
 * every broadcast. Guards re-check that the timer is still alive and the target
 * still exists before a nudge is posted through [Notify.post].
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val app = ctx.app()
        val store = app.store

        if (intent.action == FIRE) {
            // A FIRE intent with no id returns here, so it also skips the timer refresh and the
            // rescheduling below.
            val id = intent.getStringExtra("id") ?: return
            val kind = intent.getStringExtra("kind") ?: ""
            if (guardOk(store, id, kind, intent)) {
                Notify.post(ctx, Nudge(id, kind,
                    intent.getLongExtra("at", 0), intent.getStringExtra("title") ?: "Mo",
                    intent.getStringExtra("body") ?: "", intent.getStringExtra("itemId"),
                    intent.getStringExtra("route")))
            }
        }
        Notify.updateTimer(ctx, store)
        Notify.reschedule(ctx, store)
    }

    companion object { const val FIRE = "com.zenvolix.app.FIRE"; const val REPLAN = "com.zenvolix.app.REPLAN" }
}

/**
 * Keys are colon-separated, with the target id as the second part; any kind not listed here always
 * passes.
 */
private fun guardOk(store: MiseStore, key: String, kind: String, intent: Intent): Boolean {
    return when (kind) {
        "timer", "guard", "halfway" -> {
            val r = store.running
            // For example, key timer:s1:paused fires while session s1 is paused, but timer:s1 is
            // held back until the session resumes.
            r != null && key.split(":").getOrNull(1) == r.id &&
                (r.pausedAt == null || key.endsWith(":paused"))
        }
        "start" -> store.item(intent.getStringExtra("itemId") ?: "")?.let { it.lane != "done" && it.lane != "letgo" } ?: false
        "checkin" -> store.checkinFor(key.split(":").getOrNull(1) ?: "") == null
        "routine" -> store.routines.any { it.id == key.split(":").getOrNull(1) }
        "memory" -> store.memories.any { it.id == key.split(":").getOrNull(1) }
        "bill" -> {
            val parts = key.split(":")
            // The third key part must equal the obligation's current nextDue, so a bill nudge
            // lapses once nextDue moves on.
            store.obligations.any { it.id == parts.getOrNull(1) && it.nextDue == parts.getOrNull(2) }
        }
        "meal" -> {
            val day = Time.dayKey(intent.getLongExtra("at", store.clock()))
            val planned = Meals.mealsFor(store.settings, day)
            // The nudge is held back only when a meal planned for that day matches the key's id
            // prefix and is marked as eaten.
            !planned.any { key.startsWith("meal:${it.id}:") && it.ate }
        }
        else -> true
    }
}
