/*
 * Robolectric tests drive the You tab's account flows against a LocalSupabase server that each
 * test starts fresh, with the app's sync wired to a SupabaseCloud pointed at that server. Setup
 * must clear Java preferences, open an onboarded Screen and start sync before any clicks. Each
 * test then signs in by email code or browser redirect and polls with waitFor until the sync state
 * or the visible text shows the outcome.
 */
package com.zenvolix.app

import android.content.Intent
import android.net.Uri
import com.zenvolix.app.data.NewItem
import com.zenvolix.app.sync.SupabaseCloud
import java.net.HttpURLConnection
import java.net.URL
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import local.LocalSupabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Accounts from the You tab, with the app's cloud pointed at the local Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccountUiTest {
    private lateinit var server: LocalSupabase
    private lateinit var s: Screen

    @Before fun up() {
        // Removes every user-root preference and child node so values saved by an earlier test
        // can't leak into this one.
        Preferences.userRoot().run { clear(); childrenNames().forEach { node(it).removeNode() } }
        server = LocalSupabase()
        s = Screen.start().onboarded()
        val cloud = SupabaseCloud(server.url, server.key)
        s.app.syncCloud = cloud
        runBlocking { s.app.sync.start(cloud) }
        s.idle(100)
    }

    @After fun down() {
        // The finally block closes the server even if closing the screen or the client throws.
        try { s.close(); runBlocking { (s.app.syncCloud as SupabaseCloud).client.close() } } finally { server.close() }
    }

    /**
     * Polls about every 100 ms (50 ms sleep plus 50 ms idle) for up to 15 s, then fails with the
     * sync state and the screen texts in the message.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) { Thread.sleep(50); s.idle(50) }
        check(check()) { "${s.app.sync.state.value} ${s.texts()}" }
    }

    private fun signInByEmail(email: String) {
        s.click("You").click("Account").click("Use email instead")
        s.type("Email", email).click("Continue with email")
        // The code is read from the server, so the test waits until the server has issued it and
        // the code field is showing.
        waitFor { server.lastCode(email) != null && s.has("Code from the email") }
        s.type("Code from the email", server.lastCode(email)!!).click("Verify and continue")
    }

    @Test fun emailCodeSignInThenSignOutKeepingThisPhone() {
        s.app.store.addItems(listOf(NewItem("Mine", lane = "next")))
        signInByEmail("ana@example.com")
        waitFor { s.has("Saved to your account") }
        s.expect("ana@example.com")
        s.click("Sign out").expect("Sign out?").click("Keep on this phone")
        waitFor { s.app.sync.state.value.user == null }
        assertEquals(listOf("Mine"), s.app.store.items.map { it.title })
    }

    @Test fun anotherAccountsDataAsksBeforeMixing() {
        // Committing a different owner before sign-in makes the existing item count as another
        // account's data, which brings up the mixing prompt.
        s.app.getSharedPreferences("mo.sync", 0).edit().putString("owner", "someone-else").commit()
        s.app.store.addItems(listOf(NewItem("Theirs", lane = "next")))
        signInByEmail("bo@example.com")
        waitFor { s.has("This device has someone else's stuff") }
        s.click("Keep it and add it to my account")
        waitFor { s.app.sync.state.value.conflict == null && s.has("Saved to your account") }
        assertEquals(server.userId("bo@example.com"), s.app.getSharedPreferences("mo.sync", 0).getString("owner", null))
    }

    @Test fun googleThroughTheBrowserReturnsByTheLoginLink() {
        s.click("You").click("Account").click("Continue with Google")
        waitFor { shadowOf(s.app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(s.app).nextStartedActivity
        // Redirects are turned off so the Location header can be read and passed back as a VIEW
        // intent, as a browser would do.
        val conn = URL(page.dataString).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        s.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location"))))
        waitFor { s.app.sync.state.value.user?.email == "browser.user@example.com" }
        assertNull(s.app.sync.state.value.conflict)
    }
}
