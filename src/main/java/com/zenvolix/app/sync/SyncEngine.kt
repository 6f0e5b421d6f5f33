package com.zenvolix.app.sync

import com.zenvolix.app.data.Merge
import com.zenvolix.app.data.MiseStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mirrors the on-device store to a cloud snapshot, per account. The store's change hook fires
 * [schedule] after every local write (debounced ~2 s). A fingerprint skips redundant writes.
 * Concurrency is guarded so sync passes can't race.
 */
class SyncEngine(
    private val store: MiseStore,
    hasCloud: Boolean,
    private val owner: OwnerStore,
    private val scope: CoroutineScope,
    /** Context all reads and writes of the store run on. */
    private val storeContext: CoroutineContext,
    private val isOnline: () -> Boolean = { true },
) {
    private val _state = MutableStateFlow(SyncState(if (hasCloud) SyncStatus.SIGNED_OUT else SyncStatus.UNAVAILABLE))
    val state: StateFlow<SyncState> = _state.asStateFlow()

    @Volatile var cloud: CloudBackend? = null
        private set
    private var debounce: Job? = null
    private val passLock = Mutex()
    @Volatile private var running = false
    @Volatile private var again = false
    private var lastPushed = ""
    private var rev: Int? = null
    /** A different account that just signed in while this device still holds another account's data. */
    private var pending: CloudUser? = null

    private fun set(f: (SyncState) -> SyncState) = _state.update(f)

    // --- lifecycle

    suspend fun start(backend: CloudBackend?) {
        cloud = backend
        if (backend == null) { set { it.copy(status = SyncStatus.UNAVAILABLE) }; return }
        // Store→cloud: every local change schedules a debounced push (skipped while we're applying
        // a remote pull, to avoid a feedback loop).
        store.subscribe { if (!store.applyingRemote) schedule() }
        // Account switches (initial session, sign-in, sign-out) flow from here.
        scope.launch {
            backend.authChanges.collect { user ->
                // A changed account (or a sign-out) re-runs onUser; the same account just refreshes
                // the stored user. A sign-out while a conflict is still pending is left alone.
                val changed = user?.id != _state.value.user?.id
                // A sign-out during a pending conflict is ignored, so [pending] survives until
                // [resolveConflict].
                if (changed && !(user == null && pending != null)) onUser(user)
                else if (user != null) set { it.copy(user = user) }
            }
        }
        onUser(backend.currentUser()) // seed with the current session
    }

    /** An account signed in (or signed out, when null). Compare it to whoever owns this device's local data:
     *  - no owner recorded, or the same account owns it → adopt & sync it
     *  - a DIFFERENT account, without local data → clear and adopt it
     *  - a DIFFERENT account, with data → don't merge (that would mix two accounts' data). Surface a
     *    [SyncConflict] for the UI to resolve. */
    internal suspend fun onUser(u: CloudUser?) {
        // Forget the previous account's revision and last-pushed fingerprint, so the first pass
        // for this account can't skip its push.
        rev = null; lastPushed = ""
        val recorded = owner.get()
        if (u != null && recorded != null && recorded != u.id) {
            val items = withContext(storeContext) { store.items.size + store.memoryCount + store.obligations.size }
            if (items > 0) {
                pending = u
                set { it.copy(status = SyncStatus.SIGNED_OUT, user = null,
                    conflict = SyncConflict(u.email.ifEmpty { null }, items)) }
                return
            }
            // Recorded owner but no local data → safe to take the account.
            withContext(storeContext) { store.clearLocal() }
        }
        // No conflict (signed out, or the same/unowned account): adopt it and get going.
        set { it.copy(status = if (u != null) SyncStatus.SYNCING else SyncStatus.SIGNED_OUT, user = u, error = null) }
        if (u != null) syncNow()
    }

    /** The user answered the account-mismatch prompt: "cancel" signs the new account back out;
     *  "clear" clears this device first; any other choice takes the new account as it is. */
    suspend fun resolveConflict(choice: String) {
        // Take the pending user and clear it first, so a repeated call returns early.
        val u = pending; pending = null
        set { it.copy(conflict = null) }
        if (u == null) return
        if (choice == "cancel") {
            // Drop the account we just signed into, leaving its cloud data untouched.
            runCatching { cloud?.signOut() }
            return
        }
        if (choice == "clear") withContext(storeContext) { store.clearLocal() }
        // Record the owner before [onUser], so its owner check matches and no conflict is raised
        // again.
        owner.set(u.id)
        onUser(u)
    }

    /** Take a freshly-signed-in user: a different account goes through [onUser]; the same account
     *  just refreshes the stored user. */
    suspend fun adopt(u: CloudUser) {
        if (u.id != _state.value.user?.id) { onUser(u); return }
        set { it.copy(user = u) }
    }

    /** Sign out; [clearDevice]=true also wipes this device's local data. */
    suspend fun signOut(clearDevice: Boolean) {
        // Push any unsaved changes before tearing down.
        syncNow()
        cloud?.signOut()
        if (clearDevice) withContext(storeContext) { store.clearLocal() }
        onUser(null)
    }

    /** Delete the account (cloud data + login) and wipe this device. */
    suspend fun deleteAccount() {
        val b = cloud ?: return
        if (_state.value.user == null) return
        // Drop any scheduled push so it can't run after the account is gone.
        debounce?.cancel()
        // Holding the pass lock keeps deletion from overlapping a pass. A pass waiting on the lock
        // then sees no user and returns.
        passLock.withLock {
            b.deleteAccount()
            set { it.copy(status = SyncStatus.SIGNED_OUT, user = null, error = null) }
        }
        // A failed sign-out doesn't stop the local wipe.
        runCatching { b.signOut() }
        withContext(storeContext) { store.clearLocal() }
        onUser(null)
    }

    // --- sync passes

    fun schedule(delayMs: Long = 2_000) {
        if (_state.value.user == null) return
        debounce?.cancel()
        // Each call restarts the timer, so a burst of writes gives one sync 2 s after the last
        // write.
        debounce = scope.launch { delay(delayMs); syncNow() }
    }

    suspend fun syncNow() {
        if (cloud == null || _state.value.user == null) return
        // A call that arrives while a pass is running only sets the flag and returns at once; the
        // running loop then makes one more pass for it.
        again = true
        if (running) return
        passLock.withLock {
            running = true
            // The flag is cleared before each pass, so changes made during a pass cause exactly
            // one rerun, however many calls came in.
            try { while (again) { again = false; pass() } } finally { running = false }
        }
        // A call that set the flag just as the loop ended still gets its pass.
        if (again) syncNow()
    }

    fun syncSoon() { scope.launch { syncNow() } }

    private suspend fun pass() {
        val b = cloud ?: return
        val u = _state.value.user ?: return
        set { it.copy(status = SyncStatus.SYNCING) }
        try {
            var attempt = 0
            // Each attempt pulls again and retries the push. A null revision from push means the
            // write didn't land. There are four attempts at most (0 to 3).
            while (attempt < 4) {
                val remote = b.pull(u)
                if (remote != null) withContext(storeContext) { store.applyRemote(remote.first) }
                rev = remote?.second
                val merged = withContext(storeContext) { store.data }
                val fp = Merge.fingerprint(merged)
                // The merged data already matches the cloud copy, so there is nothing to push. Its
                // fingerprint is recorded so later passes can skip too.
                if (remote != null && fp == Merge.fingerprint(remote.first)) { lastPushed = fp; break } // already current
                // This applies only when a remote copy exists, so a missing cloud snapshot always
                // gets pushed, even if the data hasn't changed.
                if (fp == lastPushed && remote != null) break // unchanged since last push
                val newRev = b.push(u, merged, rev)
                if (newRev != null) { rev = newRev; lastPushed = fp; break }
                // Out of retries without landing a write: don't claim "Saved".
                if (attempt == 3) throw CloudError("Couldn't save: the cloud copy kept changing. Will retry.")
                attempt++
            }
            // Confirmed sync into this account: record ownership now that its data is in.
            owner.set(u.id)
            set { it.copy(status = SyncStatus.SYNCED, lastSynced = System.currentTimeMillis(), error = null) }
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of showing up
            // as a sync error.
            if (e is CancellationException) throw e
            // Offline is a normal state, not an error: show no message for it.
            val offline = !isOnline()
            set { it.copy(
                status = if (offline) SyncStatus.OFFLINE else SyncStatus.ERROR,
                error = if (offline) null
                    else friendly(e.message ?: "Couldn't sync just now. Your stuff is safe on this phone, and Mo will try again in a minute."),
            ) }
        }
    }
}
