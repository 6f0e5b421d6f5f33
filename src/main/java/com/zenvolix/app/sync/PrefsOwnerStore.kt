package com.zenvolix.app.sync

import android.content.SharedPreferences

/** Keeps the owner of this device's synced copy in the app's preferences. */
class PrefsOwnerStore(private val prefs: SharedPreferences) : OwnerStore {
    override fun get(): String? = prefs.getString("owner", null)
    override fun set(id: String) { prefs.edit().putString("owner", id).apply() }
}
