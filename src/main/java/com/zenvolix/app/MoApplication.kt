package com.zenvolix.app

import android.app.Application
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.notify.Notify
import com.zenvolix.app.sync.CloudBackend
import com.zenvolix.app.sync.PrefsOwnerStore
import com.zenvolix.app.sync.SupabaseCloud
import com.zenvolix.app.sync.SyncEngine
import com.zenvolix.app.ui.Feel
import com.zenvolix.app.ui.Sounds
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** Creates the store and the services around it, and keeps them in step with every change. */
class MoApplication : Application() {
    lateinit var store: MiseStore
        private set
    private val _data = MutableStateFlow(JsonObject(emptyMap()))
    /** The doc, republished on every store change. */
    val data: StateFlow<JsonObject> = _data
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var sync: SyncEngine
        private set
    /** The cloud backend once it is up; null while starting, and for good when none is set. */
    @Volatile var syncCloud: CloudBackend? = null
        internal set

    override fun onCreate() {
        super.onCreate()
        store = MiseStore(FileStorage(File(filesDir, "mise.json")))
        _data.value = store.data
        Calendar.init(this)
        Updates.init(this)
        Feel.init(this)
        Feel.soundOn = { store.settings.sound }
        Sounds.init(this)
        Notify.channels(this)
        val hasCloud = BuildConfig.SUPABASE_URL.isNotEmpty()
        sync = SyncEngine(store, hasCloud, PrefsOwnerStore(getSharedPreferences("mo.sync", MODE_PRIVATE)), scope, Dispatchers.Main)
        store.subscribe {
            _data.value = store.data
            Notify.updateTimer(this, store)
            Notify.reschedule(this, store)
        }
        Notify.updateTimer(this, store)
        // The nudge plan at start, and again whenever the calendar's events change.
        scope.launch { Calendar.state.collect { Notify.reschedule(this@MoApplication, store) } }
        scope.launch { Updates.check(this@MoApplication) }
        scope.launch {
            val cloud = if (hasCloud) withContext(Dispatchers.IO) {
                SupabaseCloud(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_KEY, webClientId = BuildConfig.GOOGLE_WEB_CLIENT_ID)
            } else null
            syncCloud = cloud
            sync.start(cloud)
        }
    }
}
