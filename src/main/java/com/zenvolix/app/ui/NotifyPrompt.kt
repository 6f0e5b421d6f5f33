package com.zenvolix.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.zenvolix.app.Updates
import com.zenvolix.app.notify.Notify

// Requesting POST_NOTIFICATIONS on Android 13+ is a system dialog; once the user denies it the
// request can resolve as a silent no-op. [rememberTurnOnNotifications] handles that:
//
//   * permission not granted → show the system dialog;
//   * dialog denied almost instantly after launching (no UI was shown) → open our app-notification
//     settings page instead;
//   * granted but notifications still off, or permission already granted → straight to settings.
//
// Opens this app's notification settings page; a failed launch is caught and returned, not thrown.
private fun openNotificationSettings(ctx: Context): Result<Unit> {
    // Launch failures, such as no activity handling the action, are captured in the Result instead
    // of crashing.
    return runCatching {
        // NEW_TASK is required when ctx is not an Activity context.
        ctx.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
fun rememberTurnOnNotifications(onOn: () -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val app = LocalApp.current
    // When we last launched the permission dialog, to tell an instant (no-UI) denial from a real answer.
    val lastLaunchMs = remember { mutableLongStateOf(0L) }
    // Called back when the launched permission dialog resolves.
    fun onResult(granted: Boolean) {
        if (granted) {
            // A granted permission can still leave notifications blocked, so enabled() is
            // rechecked; reminders are rescheduled before onOn runs.
            if (Notify.enabled(ctx)) { Notify.updateTimer(ctx, app.store); Notify.reschedule(ctx, app.store); onOn() }
            else openNotificationSettings(ctx)
        } else if (SystemClock.elapsedRealtime() - lastLaunchMs.longValue < 450L) {
            // Denied within a fraction of a second of launching = the dialog resolved immediately with no
            // UI. Send them to OUR app-notification settings instead.
            openNotificationSettings(ctx)
        }
        // Denied long after launching = a real user answer to a live dialog; granted = handled above.
    }
    // The launcher is registered on every composition, as the Activity Result API requires.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), ::onResult)
    // Ask for the permission if it is still needed, else send them to settings.
    return { if (Build.VERSION.SDK_INT< 33 || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        // Below API 33 there is no runtime permission, so settings is the only route.
        openNotificationSettings(ctx)
    } else {
        // Stamped just before launching so the 450 ms check in onResult measures from this launch;
        // elapsedRealtime ignores wall-clock changes.
        lastLaunchMs.longValue = SystemClock.elapsedRealtime()
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } }
}

// Show the ask only while notifications aren't on, it hasn't been seen or dismissed, and no app
// update is pending. The "Turn on" button uses [rememberTurnOnNotifications].
@Composable
fun NotifyPrompt() {
    val ctx = LocalContext.current
    val app = LocalApp.current
    // Hide the prompt if it was already seen or dismissed, or notifications are on. They are rechecked
    // on every RESUME, so turning them on in settings dismisses the card on return.
    val dismissed = remember { mutableStateOf(NotifyAsk.seen) }
    val enabled = remember { mutableStateOf(Notify.enabled(ctx)) }
    // Keyed on app so the same callback survives recompositions.
    val onEnabled: () -> Unit = remember(app) {
        { enabled.value = true; app.cheer("Notifications on!") }
    }
    LifecycleResumeEffect(Unit) {
        // The !enabled guard stops rescheduling on every resume, and skips it once onResult has
        // already set enabled.
        if (!enabled.value && Notify.enabled(ctx)) { Notify.updateTimer(ctx, app.store); Notify.reschedule(ctx, app.store); onEnabled() }
        onPauseOrDispose { }
    }
    val turnOn = rememberTurnOnNotifications(onEnabled)
    val update by Updates.available.collectAsState()
    if (dismissed.value || enabled.value) return
    if (update != null) return // App update takes precedence
    // Set only after the early returns, so a hidden prompt never counts as seen; this card stays
    // up because dismissed was seeded earlier.
    NotifyAsk.seen = true // Mark the prompt as shown
    NudgeCard(
        kind = NudgeKind.NOTIFY,
        title = "Turn on notifications?",
        text = "Mo reminds you when it's time to start, eat, drink water or pay a bill. A few a day, never spam.",
        actions = listOf(
            NudgeAction("Turn on", primary = true, icon = I.bell, leave = Leave.STAY, run = turnOn),
            NudgeAction("Not now", run = { dismissed.value = true }),
        ),
        onClose = { dismissed.value = true },
    )
}
