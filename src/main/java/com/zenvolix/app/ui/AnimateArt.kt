package com.zenvolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

// Illustration: springs in shortly after the card.
suspend fun animateArt(art: Animatable<Float, AnimationVector1D>) {
    // The 80 ms head start lets the card move first before the same spring runs.
    delay(80)
    art.animateTo(1f, BOUNCY)
}
