package com.zenvolix.app.sync

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Map [SessionStatus] to the profile shape the app renders:
 *
 * - [SessionStatus.Authenticated] — the user straight off the emitted session.
 *
 * - [SessionStatus.RefreshFailure] — a token refresh failed; the current user
 *   is still emitted if the client has one.
 *
 * - Anything else — signed out; emit null.
 */
internal class UserMappingCollector(
    private val collector: FlowCollector<CloudUser?>,
    private val cloud: SupabaseCloud,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        // An Authenticated session whose user is null maps to null, the same as signed out.
        val user = when (value) {
            is SessionStatus.Authenticated -> value.session.user?.let { cloud.toUser(it) }
            is SessionStatus.RefreshFailure ->
                // Token refresh failed; keep showing the account the client still holds.
                cloud.client.auth.currentUserOrNull()?.let { cloud.toUser(it) }
            else -> null // NotAuthenticated / Initializing — logged out.
        }
        // Null is emitted too, and every status emits once, so repeated statuses repeat the same
        // value downstream.
        collector.emit(user)
    }
}
