package com.zenvolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// Chips: linear reveal whose duration grows with the chip count.
suspend fun animateChips(chips: Animatable<Float, AnimationVector1D>, actions: List<NudgeAction>) {
    delay(200)
    // Duration is 450 ms plus 70 ms per action: three chips take 660 ms, none take 450 ms.
    chips.animateTo(1f, tween(durationMillis = 450 + actions.size * 70, easing = LinearEasing))
}
