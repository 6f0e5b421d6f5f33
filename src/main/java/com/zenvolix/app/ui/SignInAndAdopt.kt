package com.zenvolix.app.ui

import android.content.Context
import com.zenvolix.app.sync.CloudBackend
import com.zenvolix.app.sync.SyncEngine
import kotlinx.coroutines.delay

/**
 * Waits for the cloud backend to become available, then signs in with Google and adopts the
 * signed-in user, in one tap.
 */
suspend fun signInAndAdopt(
    state: AppState,
    ctx: Context,
    engine: SyncEngine,
    onDone: () -> Unit,
) {
    // Wait up to ~8s for the backend to appear, polling every 200 ms.
    var i = 0
    var backend: CloudBackend? = state.app.syncCloud
    while (backend == null) {
        // i counts elapsed delay in ms, so the 40th 200 ms poll reaches 8000 and throws.
        if (i >= 8000) throw Exception("Couldn't reach the sign-in service. Check your internet and try again.")
        delay(200); i += 200
        // Re-read on every pass, since syncCloud may turn non-null later.
        backend = state.app.syncCloud
    }
    // A false result or null user returns quietly, without adopting or calling onDone.
    if (!backend.signInWithGoogle(ctx)) return // sign-in didn't complete
    val user = backend.currentUser() ?: return
    engine.adopt(user)
    onDone()
}
