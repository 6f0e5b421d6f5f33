package com.zenvolix.app.ui

import androidx.compose.runtime.MutableState
import com.zenvolix.app.sync.CloudBackend
import com.zenvolix.app.sync.SyncEngine

/**
 * Verifies the entered code, then adopts the returned user and calls [onDone].
 */
suspend fun verifyAndAdopt(
    cloud: CloudBackend?,
    engine: SyncEngine,
    email: MutableState<String>,
    code: MutableState<String>,
    onDone: () -> Unit,
) {
    // A null backend throws a user-facing message instead of attempting verification.
    val backend = cloud ?: throw Exception("Connecting\u2026 try again in a moment.")
    val user = backend.verifyCode(email.value, code.value)
    // Runs only when verifyCode returns a user without throwing.
    engine.adopt(user)
    onDone()
}
