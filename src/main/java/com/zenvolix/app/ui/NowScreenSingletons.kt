/*
 * Holds one reusable composable that draws a static 18 dp HAPPY MoFace, created once and shared
 * across recompositions.
 */
package com.zenvolix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object NowScreenSingletons {
    val happyFace: @Composable () -> Unit = {
        MoFace(
            size = 18.dp,
            mood = MoMood.HAPPY,
            float = false,
        )
    }
}
