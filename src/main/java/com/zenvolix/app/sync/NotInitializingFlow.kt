package com.zenvolix.app.sync

import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The SDK emits `Initializing` transiently; drop it and forward every other
 * session status.
 */
internal class NotInitializingFlow(
    private val flow: Flow<SessionStatus>,
) : Flow<SessionStatus> {
    override suspend fun collect(collector: FlowCollector<SessionStatus>) {
        // Each collect wraps its own collector, so every collector re-collects the upstream flow
        // with a fresh filter.
        flow.collect(NotInitializingCollector(collector))
    }
}
