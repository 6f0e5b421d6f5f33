package com.zenvolix.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Delete the account and its data, then go to the Now tab. */
internal suspend fun deleteAccount(ui: AppState, busy: MutableState<Boolean>, confirm: MutableState<Boolean>) {
    try {
        ui.app.sync.deleteAccount()
        ui.toast("Your account and data are deleted.")
        ui.go(Tab.NOW)
    } catch (e: CancellationException) {
        // Rethrow cancellation so the coroutine stops instead of showing an error toast.
        throw e
    } catch (e: Exception) {
        ui.toast(e.message ?: "Couldn't delete your account. Try again.")
    } finally {
        // Runs on success, failure and cancellation alike.
        busy.value = false
        confirm.value = false
    }
}
