/*
 * Runs simulated devices against a LocalSupabase server under Robolectric to check email-code and
 * Google sign-in, merging between devices, retry on a stale revision, account conflicts, sign-out,
 * account deletion and friendly error texts. Each Device pairs its own TestStore with a
 * SupabaseCloud client, an owner record in shared preferences and a SyncEngine started at
 * construction. signIn drives the code flow through the server and then waits for the engine to
 * settle. Every wait goes through eventually, which polls every 100 ms and fails after 15 seconds.
 * up resets Java preferences and starts a new server before each test; down cancels the shared
 * scope, closes each client and stops the server.
 */
package com.zenvolix.app.sync

import android.content.Intent
import android.net.Uri
import com.zenvolix.app.data.NewItem
import com.zenvolix.app.data.TestStore
import com.zenvolix.app.data.objects
import com.zenvolix.app.data.str
import java.net.HttpURLConnection
import java.net.URL
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import local.LocalSupabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var server: LocalSupabase
    private val devices = mutableListOf<Device>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * wrap lets a test put a decorating CloudBackend between the engine and the real client, and
     * real stays reachable for closing it and checking the signed-in user.
     */
    private inner class Device(name: String, webClientId: String = "", wrap: (CloudBackend) -> CloudBackend = { it }) {
        val t = TestStore()
        val store = t.store
        val owner = PrefsOwnerStore(app.getSharedPreferences("owner-$name", 0))
        val real = SupabaseCloud(server.url, server.key, webClientId = webClientId)
        val cloud = wrap(real)
        // The Unconfined dispatcher runs engine work on the calling thread until its first
        // suspension.
        val engine = SyncEngine(store, true, owner, scope, Dispatchers.Unconfined)
        // Registering in devices lets down close this client after the test.
        init { devices += this; runBlocking { engine.start(cloud) } }

        fun signIn(email: String) = runBlocking {
            cloud.sendCode(email)
            // The one-time code is read from the server for the trimmed address and passed to
            // verifyCode; engine.adopt takes in the user that comes back.
            engine.adopt(cloud.verifyCode(email, server.lastCode(email.trim())!!))
            settle()
        }
        fun add(title: String) = store.addItems(listOf(NewItem(title, lane = "next")))[0]
        // Settling ends when the engine reports SYNCED or a conflict, because a conflict waits for
        // the user and never reaches SYNCED.
        fun settle() = eventually { engine.state.value.status == SyncStatus.SYNCED || engine.state.value.conflict != null }
        fun titles() = store.items.map { it.title }.sorted()
    }

    private fun cloudTitles(id: String) =
        (server.row(id)?.first as? JsonObject)?.objects("items")?.mapNotNull { it.str("title") }?.sorted()

    private fun eventually(check: () -> Boolean) = runBlocking {
        withTimeout(15_000) { while (!check()) delay(100) }
    }

    @Before fun up() {
        // Clears every node under the Java user preferences root, so nothing stored there carries
        // over between tests.
        Preferences.userRoot().run { clear(); childrenNames().forEach { node(it).removeNode() } }
        server = LocalSupabase(accountPort = 443)
    }

    // The clients share one session store: closed here, so none saves a session into the next test.
    @After fun down() { scope.cancel(); runBlocking { devices.forEach { it.real.client.close() } }; server.close() }

    @Test fun emailCodeSignInPushesAndASecondDeviceMerges() {
        val a = Device("a")
        a.add("From A")
        // The padded, mixed-case address maps to the same user as the lowercase one, and that user
        // id is saved as the owner.
        a.signIn("Ana@Example.com ")
        val id = server.userId("ana@example.com")!!
        assertEquals(id, a.owner.get())
        eventually { cloudTitles(id) == listOf("From A") }

        val b = Device("b")
        b.add("From B")
        // Device B signs into the same account and merges, so it ends with both its own item and
        // A's.
        b.signIn("ana@example.com")
        assertEquals(listOf("From A", "From B"), b.titles())
        eventually { cloudTitles(id) == listOf("From A", "From B") }
        // A pass already under way takes the call as one more pass.
        eventually { runBlocking { a.engine.syncNow() }; a.titles() == listOf("From A", "From B") }
    }

    @Test fun staleRevRetriesAfterAPull() {
        val b = Device("b")
        b.signIn("ana@example.com")
        var raced = false
        // The wrapper runs a race on A's first push that carries a rev: B adds an item and syncs
        // first, so A's push goes out on an old revision.
        val a = Device("a") { cloud ->
            object : CloudBackend by cloud {
                override suspend fun push(user: CloudUser, data: JsonObject, rev: Int?): Int? {
                    if (!raced && rev != null) { raced = true; b.add("Raced in"); b.engine.syncNow() }
                    return cloud.push(user, data, rev)
                }
            }
        }
        a.signIn("ana@example.com")
        a.add("From A")
        runBlocking { a.engine.syncNow() }
        assertTrue(raced)
        // A's write on the old rev didn't land; it pulled B's change and wrote both.
        eventually { a.titles() == listOf("From A", "Raced in") && a.engine.state.value.status == SyncStatus.SYNCED }
        assertEquals(listOf("From A", "Raced in"), cloudTitles(server.userId("ana@example.com")!!))
    }

    @Test fun anotherAccountOnThisDeviceAsksKeepClearOrCancel() {
        val a = Device("a")
        a.add("Ana's")
        a.signIn("ana@example.com")
        runBlocking { a.engine.signOut(false) }
        a.signIn("bo@example.com")
        // Signing into another account with local data stops with a conflict naming the new
        // address.
        assertEquals(SyncConflict("bo@example.com", 1), a.engine.state.value.conflict)
        // cancel signs the client out and leaves no engine user.
        runBlocking { a.engine.resolveConflict("cancel") }
        eventually { runBlocking { a.real.currentUser() } == null }
        assertNull(a.engine.state.value.user)

        a.signIn("bo@example.com")
        // clear wipes the local items and records the new account as owner.
        runBlocking { a.engine.resolveConflict("clear") }
        a.settle()
        assertTrue(a.store.items.isEmpty())
        assertEquals(server.userId("bo@example.com"), a.owner.get())

        a.add("Bo's")
        runBlocking { a.engine.signOut(false) }
        a.signIn("ana@example.com")
        // keep carries Bo's item into Ana's account, next to Ana's item already in the cloud.
        runBlocking { a.engine.resolveConflict("keep") }
        a.settle()
        assertEquals(listOf("Ana's", "Bo's"), a.titles())
    }

    @Test fun signOutKeepsOrWipesAndDeleteRemovesTheAccount() {
        val a = Device("a")
        a.add("Mine")
        a.signIn("ana@example.com")
        // Signing out with false keeps the local items; with true it wipes them.
        runBlocking { a.engine.signOut(false) }
        assertEquals(SyncStatus.SIGNED_OUT, a.engine.state.value.status)
        assertEquals(listOf("Mine"), a.titles())
        a.signIn("ana@example.com")
        runBlocking { a.engine.signOut(true) }
        assertTrue(a.store.items.isEmpty())

        a.signIn("ana@example.com")
        val id = server.userId("ana@example.com")!!
        // Deleting the account removes the user and their row on the server, empties the store and
        // signs out.
        runBlocking { a.engine.deleteAccount() }
        assertNull(server.userId("ana@example.com"))
        assertNull(server.row(id))
        assertTrue(a.store.items.isEmpty())
        assertEquals(SyncStatus.SIGNED_OUT, a.engine.state.value.status)
        // With the server out of reach, deleting gives the friendly error and keeps the account.
        val b = Device("b")
        b.signIn("bo@example.com")
        server.close()
        // With the server closed, deletion fails with the offline message and the user stays
        // signed in.
        val e = runCatching { runBlocking { b.engine.deleteAccount() } }.exceptionOrNull()
        assertEquals("You're offline. Connect to the internet and try again.", e?.message)
        assertEquals("bo@example.com", b.engine.state.value.user?.email)
    }

    @Test fun googleSignInThroughTheSheetOrTheBrowser() {
        // With a device Google account set, sign-in goes through the on-device sheet and signs
        // that account in directly.
        System.setProperty("device.google.account", "gia@example.com")
        try {
            val a = Device("a", webClientId = "local-web-client")
            assertEquals(true, runBlocking { a.cloud.googleEnabled() })
            assertTrue(runBlocking { a.cloud.signInWithGoogle(app) })
            assertEquals("gia@example.com", runBlocking { a.cloud.currentUser() }!!.email)
        } finally {
            System.clearProperty("device.google.account")
        }
        val b = Device("b", webClientId = "local-web-client")
        assertTrue(runBlocking { b.cloud.signInWithGoogle(app) })
        // Without a device account, sign-in opens the sign-in page in the browser through an
        // ACTION_VIEW intent.
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        val conn = URL(page.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header holds the app link carrying the code.
        conn.instanceFollowRedirects = false
        val back = conn.getHeaderField("Location")
        assertTrue(back.startsWith("com.zenvolix.app://login?code="))
        // Passing the app link back completes the sign-in; any error reported fails the test.
        b.cloud.handleReturn(Intent(Intent.ACTION_VIEW, Uri.parse(back))) { throw AssertionError(it) }
        eventually { runBlocking { b.cloud.currentUser() }?.email == "browser.user@example.com" }
    }

    @Test fun friendlyMapsServerTexts() {
        val a = Device("a")
        runBlocking { a.cloud.sendCode("ana@example.com") }
        // A wrong code comes back as the friendly expired-code message.
        val e = runCatching { runBlocking { a.cloud.verifyCode("ana@example.com", "000000") } }.exceptionOrNull()
        assertEquals("That code didn't work or has expired. Check the latest email, or send a new code.", e!!.message)
        assertEquals("Mo has hit its email limit for this hour, so no code was sent. Try again later.", friendly("Email rate limit exceeded"))
        assertEquals("Wait 42 seconds before asking for another code.", friendly("you can only request this after 42 seconds"))
        // A database permission error and a text over 160 characters both map to SYNC_LATER, while
        // a short plain text is passed through as it is.
        assertEquals(SYNC_LATER, friendly("permission denied for table mise_data"))
        assertEquals(SYNC_LATER, friendly("x".repeat(161)))
        assertEquals("Something plain.", friendly("Something plain."))
    }
}
