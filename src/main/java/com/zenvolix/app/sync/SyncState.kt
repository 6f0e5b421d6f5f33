/*
 * Bundles a required SyncStatus with an optional user, lastSynced value, error and conflict, each
 * defaulting to null.
 */
package com.zenvolix.app.sync

data class SyncState(
    val status: SyncStatus,
    val user: CloudUser? = null,
    val lastSynced: Long? = null,
    val error: String? = null,
    val conflict: SyncConflict? = null,
)
