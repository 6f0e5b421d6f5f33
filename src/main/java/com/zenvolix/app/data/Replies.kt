/*
 * Decides how each notification nudge is presented and carries out the reply the user taps. The
 * look function picks the icon and reply buttons from the nudge kind and from markers in its
 * colon-separated id. The apply function runs a reply's action against MiseStore and returns
 * whether it took effect. The action strings that look attaches are the same ones apply accepts.
 */
package com.zenvolix.app.data

/** Replies & tap actions on notifications. */
object Replies {

    const val ATE = "ate"
    const val GOT_IT = "gotit"
    const val LATER = "later"
    const val OPEN = "open"
    const val PAID = "paid"
    const val PAUSE_MEAL = "pause-meal"
    const val START = "start"
    const val WALK = "walk"
    const val WATER = "water"

    data class Reply(val title: String, val action: String, val ref: String? = null)
    data class Look(val icon: String?, val replies: List<Reply>)

    private val LATER_REPLY = Reply("Later", "later")

    // Action ids: ate, gotit, paid, start, pause-meal, walk, water, open, later.
    fun look(n: Nudge): Look {
        /**
         * The second colon-separated segment of the id is the ref for meal, bill and memory
         * replies. It is null when the id has no colon.
         */
        val parts = n.id.split(":")
        return when {
            n.kind == "care" -> Look("water", listOf(Reply("Had some", "water"), LATER_REPLY))
            n.kind == "meal" -> Look("meal", listOf(Reply("I ate", "ate", parts.getOrNull(1)), LATER_REPLY))
            // The meal name is cut from the id between ":meal-" and the next colon, so
            // "g:meal-lunch:3" gives "lunch".
            n.kind == "guard" && ":meal-" in n.id -> Look("meal", listOf(Reply("Pause for food", "pause-meal", n.id.substringAfter(":meal-").substringBefore(":")), LATER_REPLY))
            n.kind == "guard" && ":walk:" in n.id -> Look("walk", listOf(Reply("Take a walk", "walk"), LATER_REPLY))
            n.kind == "bill" -> Look("bill", listOf(Reply("Mark paid", "paid", parts.getOrNull(1)), Reply("Open", "open")))
            n.kind == "memory" -> Look("memory", listOf(Reply("Got it", "gotit", parts.getOrNull(1))))
            // A guard id that has neither a meal nor a walk marker falls through to the else
            // branch, which has no icon and no replies.
            n.kind == "start" || n.kind == "pick" -> Look("start", listOf(Reply("Start now", "start", n.itemId), LATER_REPLY))
            n.kind == "timer" || n.kind == "halfway" -> Look("timer", emptyList())
            else -> Look(null, emptyList())
        }
    }

    fun apply(store: MiseStore, action: String, ref: String?): Boolean {
        val running = store.running
        // True only when a session exists and is not paused.
        val active = running?.let { it.pausedAt == null } == true
        when (action) {
            "start" -> {
                // Falls back to nowItem when ref is null or names no item.
                val it = if (ref != null) store.item(ref) ?: store.nowItem else store.nowItem
                // Refuses to start while any session exists, even a paused one.
                if (it == null || running != null || it.lane == "done" || it.lane == "letgo") return false
                // Plans the item's estimate capped at 90 minutes, or 25 when there is no estimate.
                // An estimate of 120 gives 90.
                store.startSession(it.id, minOf(it.estMin ?: 25.0, 90.0), "mise")
                return true
            }
            "water" -> {
                store.setSettings(mapOf("care" to Care.withWater(store.settings, store.clock())))
                return true
            }
            "walk" -> {
                if (active) store.pauseSession()
                store.setSettings(mapOf("care" to Care.withWalk(store.settings, store.clock())))
                return true
            }
            "pause-meal" -> if (active) store.pauseSession()
            "ate" -> {}
            "paid" -> {
                // Returns false for a null or unknown ref, so the non-null assertion runs only
                // after an id has matched.
                if (store.obligations.none { it.id == ref }) return false
                store.markObligationDone(ref!!)
                return true
            }
            "gotit" -> {
                if (store.memories.none { it.id == ref }) return false
                store.patchMemory(ref!!, mapOf("remindOn" to null))
                return true
            }
            else -> return false
        }
        // Only "ate" and "pause-meal" get here: record the meal when the ref names one.
        if (ref == "breakfast" || ref == "lunch" || ref == "dinner") {
            store.setSettings(mapOf("meals" to Meals.withAte(store.settings, ref, true, store.today())))
        } else if (action == "ate") {
            return false
        }
        return true
    }
}
