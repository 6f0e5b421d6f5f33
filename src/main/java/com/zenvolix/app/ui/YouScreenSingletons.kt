/*
 * Holds the sign-out dialog's fixed Compose text as top-level lambdas, created once and shared by
 * every caller.
 */
package com.zenvolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Contents of the sign-out dialog on the You screen
internal val keepOnPhoneButtonLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Keep on this phone") }
/**
 * The RowScope receiver matches a Material3 button's content slot.
 */
internal val clearPhoneButtonLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Clear this phone") }
/**
 * No receiver here, matching AlertDialog's title and text slots.
 */
internal val signOutDialogTitle: @Composable (() -> Unit) = { Text(text = "Sign out?") }
internal val signOutDialogText: @Composable (() -> Unit) = { Text(text = "Your stuff stays safe in your account. Keep a copy on this phone too, or clear it?") }
