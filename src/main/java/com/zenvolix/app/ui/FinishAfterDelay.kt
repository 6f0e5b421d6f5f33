package com.zenvolix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

// Waits for the finish animation to play, then completes the task.
internal suspend fun finishAfterDelay(ui: AppState, item: JsonObject, finishing: MutableState<Boolean>) {
    // 650 ms lets the finish animation play before the task completes.
    delay(650)
    finishTask(ui, item, false)
    finishing.value = false
}
