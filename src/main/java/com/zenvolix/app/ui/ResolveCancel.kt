package com.zenvolix.app.ui

import com.zenvolix.app.MoApplication

/**
 * Passes the "cancel" choice; resolveCancelTwo makes the identical call.
 */
internal suspend fun resolveCancel(app: MoApplication) {
    app.sync.resolveConflict("cancel")
}
