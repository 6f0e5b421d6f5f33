package com.zenvolix.app.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class SettingsPauseEffect3(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
   override fun runPauseOrOnDisposeEffect() {
      // Its only effect is a ClassCastException when scope isn't a LifecycleOwner.
      this.scope as LifecycleOwner;
   }
}
