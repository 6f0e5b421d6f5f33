/*
 * Drives a shared Animatable toward 1 for a celebration burst, unless reduce is set.
 */
package com.zenvolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun celebrateBurst(reduce: Boolean, burst: Animatable<Float, AnimationVector1D>) {
    // Suspends for roughly 750 ms; with reduce true it returns at once and leaves the value
    // unchanged.
    if (!reduce) burst.animateTo(1f, animationSpec = tween(750, easing = FastOutSlowInEasing))
}
