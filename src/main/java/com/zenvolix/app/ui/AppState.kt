package com.zenvolix.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

import com.zenvolix.app.MoApplication
import com.zenvolix.app.data.MiseStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppState(val app: MoApplication, private val scope: CoroutineScope) {
    /** Compose state holder for the doc. Reading the store below inside a composable
     *  subscribes to it, so it stays reactive. */
    var docState: androidx.compose.runtime.State<JsonObject>? = null
    val store: MiseStore
        get() {
            docState?.value           // subscribe: a doc change recomposes the caller
            return app.store
        }

    var tab by mutableStateOf(Tab.NOW)
    var youPage by mutableStateOf(YouPage.HOME)
    var sheet by mutableStateOf<Sheet?>(null)
    var focusFull by mutableStateOf(false)
    var savedView by mutableStateOf(SavedView.MEMORY)
    var editRoutine by mutableStateOf<String?>(null)
    var runRoutine by mutableStateOf<String?>(null)
    /** A soft celebratory pulse — (nanoTime, message) so consecutive cheers with the
     *  same message still produce a new value. */
    var celebrate by mutableStateOf<Pair<Long, String>?>(null)
    /** Ask for the notification permission. */
    var askNotify by mutableStateOf(false)
    /** Ask for the exact-alarm permission. */
    var askExact by mutableStateOf(false)
    /** Time the app left the foreground, or null. */
    var awayAt by mutableStateOf<Long?>(null)
    val toasts = mutableStateListOf<Toast>()
    /** Bumped on a re-tap of the active tab. */
    var retap by mutableStateOf(0)

    fun open(s: Sheet) { sheet = s }
    fun close() { sheet = null }
    fun go(t: Tab) {
        // The tab value does not change on a re-tap, so retap is the only change observers see.
        if (t == tab) retap++
        if (t == Tab.YOU) youPage = YouPage.HOME
        tab = t
    }

    /** A soft celebratory pulse; a random cheer when no text is given. */
    fun cheer(text: String? = null) { celebrate = System.nanoTime() to (text ?: CHEERS.random()) }

    fun toast(msg: String, undoLabel: String? = null, undo: (() -> Unit)? = null) {
        val t = Toast(System.nanoTime(), msg, undoLabel, undo)
        toasts.add(t)
        // Only the three newest toasts are kept; the oldest is dropped first.
        while (toasts.size > 3) toasts.removeAt(0)
        // Toasts with an undo stay 6 s, others 3.8 s; remove does nothing if the toast was already
        // evicted or undone.
        scope.launch { delay(if (undo != null) 6000L else 3800L); toasts.remove(t) }
    }

    fun runUndo(t: Toast) {
        // Removed before the undo runs, so the same toast cannot trigger it twice. The "Undone"
        // toast has no undo.
        toasts.remove(t)
        t.undo?.invoke()
        toast("Undone")
    }
}

internal val CHEERS = listOf(
    "Nice one!", "Look at you go!", "Done. That counts.",
    "One less thing in your head.", "You did the thing!", "Yesss. Keep it rolling?"
)

/**
 * Reading this without a provider throws.
 */
val LocalApp: ProvidableCompositionLocal<AppState> = staticCompositionLocalOf<AppState> {
    error("no app state")
}
