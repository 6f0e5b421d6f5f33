package com.zenvolix.app.sync

// Remembers which account owns the synced copy on this device.
interface OwnerStore { fun get(): String?; fun set(id: String) }
