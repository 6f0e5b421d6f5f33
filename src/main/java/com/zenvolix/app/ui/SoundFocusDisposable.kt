/*
 * Ends a Compose effect by calling Sounds.stopFocus when the effect is disposed.
 */
package com.zenvolix.app.ui

import androidx.compose.runtime.DisposableEffectResult

class SoundFocusDisposable : DisposableEffectResult {
    override fun dispose() {
        Sounds.stopFocus()
    }
}
