package com.zenvolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the sheet by the drag delta, never above its resting position.
internal suspend fun dragBy(drag: Animatable<Float, AnimationVector1D>, dy: Float) {
    // snapTo skips animation, so the sheet follows the finger directly.
    drag.snapTo((drag.value + dy).coerceAtLeast(0f))
}
