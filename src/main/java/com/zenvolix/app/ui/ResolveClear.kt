/*
 * Suspends while the app's sync component handles a conflict with the "clear" option.
 */
package com.zenvolix.app.ui

import com.zenvolix.app.MoApplication

internal suspend fun resolveClear(app: MoApplication) {
    app.sync.resolveConflict("clear")
}
