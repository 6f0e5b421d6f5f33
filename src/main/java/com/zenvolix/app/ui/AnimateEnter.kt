package com.zenvolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Card: springs in to full scale.
suspend fun animateEnter(enter: Animatable<Float, AnimationVector1D>) {
    // Suspends until the spring settles at 1f, so callers resume only at full scale.
    enter.animateTo(1f, BOUNCY)
}
