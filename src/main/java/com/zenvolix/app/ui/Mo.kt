package com.zenvolix.app.ui

import androidx.compose.runtime.Composable

/** Access to the current theme palette. */
object Mo {
    /**
     * Reads LocalMo, so it can only be called during composition.
     */
    val c: MoColors
        @Composable get() = LocalMo.current
}
