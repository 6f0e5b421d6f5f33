/*
 * Lists the six values a SyncState's status can take, from UNAVAILABLE through ERROR.
 */
package com.zenvolix.app.sync

enum class SyncStatus {
    UNAVAILABLE,
    SIGNED_OUT,
    SYNCING,
    SYNCED,
    OFFLINE,
    ERROR,
}
