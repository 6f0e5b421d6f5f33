package com.zenvolix.app.data

// Snapshot of an item's fields
data class ItemSnapshot(val fields: Map<String, Any?>)
