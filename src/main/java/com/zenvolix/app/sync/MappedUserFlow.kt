package com.zenvolix.app.sync

import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.Flow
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
internal class MappedUserFlow(
    private val flow: Flow<SessionStatus>,
    private val cloud: SupabaseCloud,
) : Flow<CloudUser?> {
    override suspend fun collect(collector: FlowCollector<CloudUser?>) {
        // The RefreshFailure lookup runs at emit time, so it reads whichever user the client holds
        // at that moment.
        flow.collect(UserMappingCollector(collector, cloud))
    }
}
