package com.zenvolix.app.ui

/** Sign out and wipe this device's local data. */
internal suspend fun signOutWipeLocal(ui: AppState) {
    // Differs from signOutKeepLocal only in passing true here.
    ui.app.sync.signOut(clearDevice = true)
}
