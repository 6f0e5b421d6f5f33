package com.zenvolix.app.ui

import com.zenvolix.app.MoApplication

/**
 * Passes the "cancel" choice, the same call as resolveCancel.
 */
internal suspend fun resolveCancelTwo(app: MoApplication) {
    app.sync.resolveConflict("cancel")
}
