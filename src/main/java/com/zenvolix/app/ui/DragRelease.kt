package com.zenvolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

// Once dragged past 30% of its height, the focus sheet slides out and closes;
// otherwise it springs back into place.
internal suspend fun releaseDrag(drag: Animatable<Float, AnimationVector1D>, h: Float, ui: AppState) {
    // With h = 1000, a release past 300 closes; 300 or less springs back.
    if (drag.value > h * 0.30f) {
        drag.animateTo(h, tween(300))
        Feel.tap()
        ui.focusFull = false
        // Reset after closing so the sheet next appears at rest.
        drag.snapTo(0f)
    } else {
        drag.animateTo(0f, spring(dampingRatio = 0.7f, stiffness = 500f))
    }
}
