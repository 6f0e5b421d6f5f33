package com.zenvolix.app.ui

import com.zenvolix.app.MoApplication

/**
 * Passes the "cancel" choice as a raw string to resolveConflict.
 */
internal suspend fun resolveCancel(app: MoApplication) {
    app.sync.resolveConflict("cancel")
}
