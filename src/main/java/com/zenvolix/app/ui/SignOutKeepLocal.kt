package com.zenvolix.app.ui

/** Sign out, keeping this device's local data. */
internal suspend fun signOutKeepLocal(ui: AppState) {
    // Unlike signOutWipeLocal, this passes false so local data is kept.
    ui.app.sync.signOut(clearDevice = false)
}
