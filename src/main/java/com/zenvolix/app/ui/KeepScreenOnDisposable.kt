package com.zenvolix.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Clears the keep-screen-on flag when the effect leaves the composition.
class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
