package com.zenvolix.app

import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import com.zenvolix.app.data.DEFAULT_SETTINGS
import com.zenvolix.app.data.Replies
import com.zenvolix.app.data.Settings
import com.zenvolix.app.data.obj
import com.zenvolix.app.notify.Notify
import com.zenvolix.app.notify.TimerActionReceiver
import com.zenvolix.app.ui.Feel
import com.zenvolix.app.ui.MoRoot
import com.zenvolix.app.ui.MoTheme
import com.zenvolix.app.ui.PipTimer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** bumped when a notification says "open focus". */
    private val openFocus = mutableIntStateOf(0)
    /** a one-shot open target {nonce,key}; nonce bumps so re-taps re-navigate. */
    private val route = mutableStateOf<Pair<Int, String>?>(null)
    private var unsubscribe: (() -> Unit)? = null
    /** PiP state; the content swaps to PipTimer while true. */
    private val inPip = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A notification tap can be what cold-launched us; honor it on the first frame.
        handle(intent, replies = savedInstanceState == null)
        val app = application as MoApplication
        // Keep the in-PiP actions in lockstep with timer state (pause⇄resume, step/done).
        unsubscribe = app.store.subscribe { runOnUiThread { updatePip() } }
        // Sets the params once now so they match the current timer state before any store change.
        updatePip()
        setContent {
            val data by app.data.collectAsState()
            // The palette follows the toggle; everything below inherits it.
            MoTheme(calm = Settings(data.obj("settings") ?: DEFAULT_SETTINGS).calm) {
                if (inPip.value) PipTimer(app) else MoRoot(app, openFocus.intValue, route.value)
            }
        }
    }

    override fun onDestroy() {
        // Drops the store listener so it no longer calls into a destroyed activity.
        unsubscribe?.invoke()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** Routes an incoming intent: the sign-in return (a `login` deep link), a notification's reply
     * action, and an open target (e.g. jump to a task's detail). Re-tapping the same target still
     * re-navigates (nonce). */
    private fun handle(i: Intent?, replies: Boolean = true) {
        if (i?.data?.host == "login") {
            val app = application as MoApplication
            val say: (String) -> Unit = { m ->
                runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_LONG).show() }
            }
            val cloud = app.syncCloud
            if (cloud != null) {
                cloud.handleReturn(i, say)
            } else {
                // No backend yet: try again after a short delay.
                app.scope.launch {
                    // Only one retry: if syncCloud is still null after 1.5 s, this return is
                    // dropped.
                    delay(1500)
                    app.syncCloud?.handleReturn(i, say)
                }
            }
            // A login link stops here and is never treated as a reply or an open target.
            return
        }
        // A reply action carried by a notification tap, applied in-process.
        if (replies && i != null) {
            // Skipped on a recreated activity (savedInstanceState present), because the same
            // intent comes back and its reply must not be applied twice.
            val act = i.getStringExtra(Notify.EXTRA_DO)
            if (act != null) {
                val app = application as MoApplication
                // Dismiss the notification this came from.
                NotificationManagerCompat.from(this).cancel(i.getIntExtra(Notify.EXTRA_NID, 0))
                // Feedback plays only when apply reports that it took effect.
                if (Replies.apply(
                        app.store, act, i.getStringExtra(Notify.EXTRA_REF),
                    )
                ) {
                    Feel.start()
                }
                // Consume the one-shot extra so a recreated activity doesn't apply it again.
                i.removeExtra(Notify.EXTRA_DO)
            }
        }
        // An intent without an "open" extra ends here.
        val target = i?.getStringExtra(Notify.EXTRA_OPEN) ?: return
        // The nonce climbs from the previous value (null gives 1, then 2, 3...), so each tap sets
        // a new Pair and even a repeated key re-navigates.
        if (target == "focus") openFocus.intValue++
        else route.value = (route.value?.first ?: 0) + 1 to target
    }

    // ─── Picture-in-Picture ───────

    /** The live PiP params: a square frame plus pause/resume, extend and done actions while a
     * session runs. Shared by updatePip and onUserLeaveHint. */
    @Suppress("ObsoleteSdkInt")
    private fun pipParams(): PictureInPictureParams {
        val store = (application as MoApplication).store
        val running = store.running
        val actions = buildList {
            // With no running session the action list stays empty and auto-enter is turned off
            // below.
            if (running != null) {
                val paused = running.pausedAt != null
                add(
                    RemoteAction(
                        Icon.createWithResource(this@MainActivity,
                            if (paused) R.drawable.ic_pip_play else R.drawable.ic_pip_pause),
                        if (paused) "Resume" else "Pause",
                        if (paused) "Resume" else "Pause",
                        Notify.action(this@MainActivity,
                            if (paused) TimerActionReceiver.RESUME else TimerActionReceiver.PAUSE),
                    )
                )
                add(
                    RemoteAction(
                        Icon.createWithResource(this@MainActivity, R.drawable.ic_pip_plus),
                        "+10 min",
                        "Add 10 minutes",
                        Notify.action(this@MainActivity, TimerActionReceiver.EXTEND),
                    )
                )
                val item = store.item(running.itemId)
                // "Step done" appears only when the item has steps and at least one is not done; a
                // missing item or no steps falls back to "Done".
                val steps = item?.steps?.isNotEmpty() == true
                val stepPending = steps && item.steps.any { !it.done }
                add(
                    RemoteAction(
                        Icon.createWithResource(this@MainActivity, R.drawable.ic_pip_check),
                        if (stepPending) "Step done" else "Done",
                        if (stepPending) "Step done" else "Done",
                        Notify.action(this@MainActivity,
                            if (stepPending) TimerActionReceiver.STEP_DONE else TimerActionReceiver.DONE),
                    )
                )
            }
        }
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(1, 1))
            .setActions(actions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On 12+ the system enters PiP on its own while a session runs; onUserLeaveHint covers
            // older versions.
            b.setAutoEnterEnabled(running != null)
            b.setSeamlessResizeEnabled(false)
        }
        return b.build()
    }

    private fun updatePip() {
        // Any failure is swallowed, and the window keeps its previous PiP params.
        runCatching { setPictureInPictureParams(pipParams()) }
    }

    /** Enter PiP when leaving mid-session; below 12 only, since 12+ auto-enters. */
    @Suppress("ObsoleteSdkInt")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val store = (application as MoApplication).store
        // Skips the call when already in PiP or when no session runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && store.running != null && !isInPictureInPictureMode) {
            runCatching { enterPictureInPictureMode(pipParams()) }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Drives the swap between PipTimer and MoRoot in setContent.
        inPip.value = isInPictureInPictureMode
    }
}
