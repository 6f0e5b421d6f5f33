package com.zenvolix.app.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class SettingsPauseEffect8(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
   override fun runPauseOrOnDisposeEffect() {
      // As in SettingsPauseEffect3, this throws ClassCastException if scope isn't a
      // LifecycleOwner.
      this.scope as LifecycleOwner;
   }
}
