package com.zenvolix.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

class SettingsPauseEffect : LifecyclePauseOrDisposeEffectResult {
   override fun runPauseOrOnDisposeEffect() {
      // The settings are read again on resume; nothing to undo on pause.
   }
}
