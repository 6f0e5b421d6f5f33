/*
 * Holds a nullable email and an item count, carried in SyncState's conflict field.
 */
package com.zenvolix.app.sync

data class SyncConflict(
    val email: String?,
    val items: Int,
)
