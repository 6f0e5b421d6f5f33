package com.zenvolix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

// Wait so the animation finishes, then complete the task and clear the bloom.
suspend fun focusViewDelayedFinish(
    ui: AppState,
    item: JsonObject,
    bloom: MutableState<Boolean>,
) {
    // If cancelled during this delay, the task stays unfinished and bloom stays true.
    delay(500)
    finishTask(ui, item, false)
    bloom.value = false
}
