package com.zenvolix.app.sync

import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * The SDK emits `Initializing` transiently; drop it and forward every other
 * session status.
 */
internal class NotInitializingCollector(
    private val collector: FlowCollector<SessionStatus>,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        // Every other status, RefreshFailure included, passes through unchanged and in arrival
        // order.
        if (value !is SessionStatus.Initializing) collector.emit(value)
    }
}
