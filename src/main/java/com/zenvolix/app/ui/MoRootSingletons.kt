/*
 * Holds fixed composable content for on-screen prompts: titles, body text, MoFace icons and button
 * labels, none taking parameters or reading state. Because they are properties of an object, each
 * lambda is created once and the same instance is passed on every recomposition. The lambdas with
 * a RowScope receiver fit row-based slots such as Material3 button content.
 */
package com.zenvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object MoRootSingletons {
    val conflictDialogTitle: @Composable () -> Unit = {
        Text(
            "This device has someone else's stuff",
        )
    }

    val exactYesButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Yes, tap me",
        )
    }

    val exactNotNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Not now",
        )
    }

    /**
     * The face is fixed at 64 dp with the WAVE mood and animation off, so it draws a static icon;
     * the face further down uses identical settings but is a separate instance.
     */
    val notifyDialogFace: @Composable () -> Unit = {
        MoFace(
            size = 64.dp,
            mood = MoMood.WAVE,
            float = false,
        )
    }

    val notifyDialogTitle: @Composable () -> Unit = {
        Text(
            "Want a tap when time's up?",
        )
    }

    val notifyDialogText: @Composable () -> Unit = {
        Text(
            "Mo can show your timer on the lock screen and let you know when it ends, even with the app closed. Mealtime and water reminders too. You can change this any time.",
        )
    }

    val turnItOnButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Turn it on",
        )
    }

    val notifyNotNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Not now",
        )
    }

    val exactDialogFace: @Composable () -> Unit = {
        MoFace(
            size = 64.dp,
            mood = MoMood.WAVE,
            float = false,
        )
    }

    val exactDialogTitle: @Composable () -> Unit = {
        Text(
            "Ring right on time?",
        )
    }

    /**
     * The escaped quotes keep the setting name and the phrase time's up in quotation marks in the
     * displayed text.
     */
    val exactDialogText: @Composable () -> Unit = {
        Text(
            "While your phone sleeps, Android can hold back Mo's \"time's up\" by a few minutes. Turn on \"Alarms & reminders\" for Mo and it rings on the dot.",
        )
    }

    val keepAndAddButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Keep it and add it to my account",
        )
    }

    val cancelAndSignOutButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel and sign out",
        )
    }

    val startFreshButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Start fresh with my account",
        )
    }
}
