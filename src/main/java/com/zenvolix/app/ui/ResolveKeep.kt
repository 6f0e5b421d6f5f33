/*
 * Suspends while the app's sync component settles a conflict using the "keep" option.
 */
package com.zenvolix.app.ui

import com.zenvolix.app.MoApplication

internal suspend fun resolveKeep(app: MoApplication) {
    app.sync.resolveConflict("keep")
}
