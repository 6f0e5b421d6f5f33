/*
 * Connects the app to a Supabase project for sign-in and for storing one JSON document per user.
 * One SupabaseClient with the Auth and Postgrest plugins serves every CloudBackend call. Sessions
 * come from email codes, Google ID tokens, or a browser OAuth flow that returns through
 * handleReturn, and authChanges and currentUser report them. pull and push read and write the
 * user's row in mise_data, and a rev counter makes a push land only on the revision it was based
 * on. Data calls first wait in signedIn for a session, and SDK exceptions inside fail become
 * CloudError with user-facing text.
 */
package com.zenvolix.app.sync

import android.content.Context
import android.content.Intent
import android.util.Log
import com.zenvolix.app.data.Time
import com.zenvolix.app.data.parseObject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.ExternalAuthAction
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.defaultExternalAuthAction
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.query.Columns
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Auth + row I/O via the Supabase Kotlin SDK. */
class SupabaseCloud(private val url: String, private val key: String, returnScheme: String = "com.zenvolix.app", private val webClientId: String = "") : CloudBackend {

    /**
     * The one client shared by all methods. Auth holds the session that Postgrest queries and
     * deleteAccount rely on.
     */
    val client: SupabaseClient = createSupabaseClient(url, key) {
        install(Auth) {
            // Google OAuth uses PKCE: the return link carries ?code= rather
            // than tokens in the URL fragment.
            flowType = FlowType.PKCE
            scheme = returnScheme
            host = "login"
            // Default to Custom Tabs for Google OAuth: it returns to the app's scheme.
            defaultExternalAuthAction = ExternalAuthAction.CustomTabs()
        }
        install(Postgrest)
    }

    override fun handleReturn(intent: Intent, onError: (String) -> Unit) {
        // The SDK's error callback and any exception thrown while handling the intent report the
        // same message. Success needs no work here because the SDK stores the session itself.
        runCatching {
            client.handleDeeplinks(
                intent,
                { },
                { Log.w("MoSync", "google return failed", it); onError("Google sign-in didn't finish. Try again, or use your email.") },
            )
        }.onFailure { Log.w("MoSync", "google return failed", it); onError("Google sign-in didn't finish. Try again, or use your email.") }
    }

    // Surface auth/network failures as the warm card copy instead of crashing
    // (the Supabase SDK throws RestException subclasses, not our CloudError).
    private inline fun <T> fail(block: () -> T): T = try {
        block()
    } catch (e: CloudError) {
        throw e
    } catch (e: Exception) {
        Log.w("MoSync", "cloud call failed", e)
        throw CloudError(friendly(e.message ?: e.toString()))
    }

    // Waits for a usable session; gives up with the sync copy after 8 seconds.
    private suspend fun signedIn() {
        // Initialization must finish first, so a session restored from storage counts before
        // deciding to wait.
        client.auth.awaitInitialization()
        if (client.auth.currentSessionOrNull() != null) return
        val ok = withTimeoutOrNull(8000L) {
            client.auth.sessionStatus.first(signedInCheck)
        }
        // A timeout gives null. A status that passed signedInCheck but left no session also fails.
        if (ok == null || client.auth.currentSessionOrNull() == null) {
            throw CloudError("Couldn't sync just now. Your stuff is safe on this phone, and Mo will try again in a minute.")
        }
    }

    /**
     * A user with no email maps to an empty string rather than null.
     */
    internal fun toUser(u: UserInfo) = CloudUser(u.id, u.email ?: "")

    /**
     * distinctUntilChanged drops repeated emissions of an equal CloudUser.
     */
    override val authChanges: Flow<CloudUser?> =
        MappedUserFlow(NotInitializingFlow(client.auth.sessionStatus), this)
            .distinctUntilChanged()

    override suspend fun currentUser(): CloudUser? {
        // Awaiting initialization keeps a cold start from reporting null before the stored session
        // loads.
        client.auth.awaitInitialization()
        return client.auth.currentUserOrNull()?.let { toUser(it) }
    }

    override suspend fun sendCode(email: String) = fail {
        // The email is normalized the same way as in verifyCode, so the code is checked against
        // the same address. createUser lets a new email sign up, and password_set starts false in
        // the user metadata.
        client.auth.signInWith(OTP) { this.email = email.trim().lowercase(); createUser = true; data = kotlinx.serialization.json.buildJsonObject { put("password_set", false) } }
    }

    override suspend fun verifyCode(email: String, code: String): CloudUser = fail {
        // Non-digits are stripped, so "123 456" is sent as "123456".
        client.auth.verifyEmailOtp(
            OtpType.Email.EMAIL, email.trim().lowercase(), code.filter { it.isDigit() },
        )
        client.auth.currentUserOrNull()?.let { toUser(it) } ?: throw CloudError("That code didn't work or has expired. Check the latest email, or send a new code.")
    }

    override suspend fun signOut() {
        // Failures are ignored so signing out never throws.
        runCatching { client.auth.signOut() }
    }

    override suspend fun deleteAccount() = fail {
        signedIn()
        // The account endpoint is not reached through the SDK, so the access token is attached by
        // hand as a bearer header.
        val token = client.auth.currentSessionOrNull()?.accessToken
            ?: throw CloudError("Couldn't sync just now. Your stuff is safe on this phone, and Mo will try again in a minute.")
        val (status, body) = withContext(Dispatchers.IO) {
            val connection = URL(ACCOUNT_API).openConnection() as HttpURLConnection
            connection.requestMethod = "DELETE"
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.setRequestProperty("authorization", "Bearer $token")
            try {
                // On an error status, reading inputStream throws, so the body comes from
                // errorStream instead. It is null if neither can be read.
                connection.responseCode to runCatching { connection.inputStream.bufferedReader().use { it.readText() } }
                    .getOrElse { runCatching { connection.errorStream?.bufferedReader()?.use { r -> r.readText() } }.getOrNull() }
            } finally {
                connection.disconnect()
            }
        }
        // For a non-2xx reply, a string "error" field in a JSON body is shown as is. Otherwise the
        // status is quoted, for example "(500)".
        if (status !in 200..299) {
            val apiError = (body?.let { parseObject(it) }?.get("error") as? JsonPrimitive)?.content
            throw CloudError(apiError ?: "Couldn't delete your account right now ($status). Try again in a minute.")
        }
    }

    /**
     * Returns null on any network or parse failure, so callers can tell "unknown" apart from
     * "disabled".
     */
    override suspend fun googleEnabled(): Boolean? = runCatching {
        withContext(Dispatchers.IO) {
            val url = URL(baseUrl + "/auth/v1/settings")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 6000
                setRequestProperty("apikey", key)
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val ext = kotlinx.serialization.json.Json.parseToJsonElement(body)
                .let { it as? JsonObject }?.get("external")
                as? JsonObject
            // Only a JSON boolean true matches. A quoted string "true" would print with quotes and
            // give false.
            ext?.get("google")?.toString() == "true"
        }
    }.getOrNull()

    private val baseUrl = url

    override suspend fun signInWithGoogle(context: Context?): Boolean {
        if (context != null) {
            // A token signs in directly with its raw nonce. Cancelling returns false without
            // opening a browser. Unavailable falls through to the browser flow below.
            when (val r = GoogleSheet.idToken(context, webClientId)) {
                is GoogleSheet.Result.Token -> {
                    fail { client.auth.signInWith(IDToken) { idToken = r.idToken; provider = Google; nonce = r.rawNonce } }
                    return true
                }
                GoogleSheet.Result.Cancelled -> return false
                is GoogleSheet.Result.Unavailable ->
                    Log.w("MoSync", "google sheet unavailable, using the browser: ${r.why}")
            }
        }
        // No context or no Google sheet: fall back to the Custom Tabs browser
        // sign-in, which returns via handleDeeplinks. prompt=select_account
        // lets the user pick which Google account to use.
        fail { client.auth.signInWith(Google) { queryParams.put("prompt", "select_account") } }
        // Here true means the browser flow started, not that sign-in finished. The session arrives
        // later through handleReturn.
        return true
    }

    override suspend fun pull(user: CloudUser): Pair<JsonObject, Int>? = fail {
        signedIn()
        // Only the first matching row is used. A missing row, or data that is not an object, both
        // give null.
        val row = client.from("mise_data").select(Columns.list("data", "rev")) {
            filter { eq("user_id", user.id) }
        }.decodeList<JsonObject>().firstOrNull() ?: return@fail null
        val data = (row["data"] as? JsonObject) ?: return@fail null
        // rev is parsed as text, then double, so 3 or 3.0 both become 3. A missing rev counts as
        // 0.
        val rev = row["rev"]?.jsonPrimitive?.content?.toDoubleOrNull()?.toInt() ?: 0
        Pair(data, rev)
    }

    override suspend fun push(user: CloudUser, data: JsonObject, rev: Int?): Int? = fail {
        signedIn()
        // With a known rev, this is an optimistic update. Base rev 4 writes 5 and returns 5 only
        // while the stored rev is still 4. If another device has already moved it on, no row
        // matches and null comes back.
        if (rev != null) {
            val row = buildJsonObject {
                put("data", data)
                put("rev", rev + 1)
                put("updated_at", JsonPrimitive(Time.iso(System.currentTimeMillis())))
            }
            val rows = client.from("mise_data").update(row) {
                select(Columns.list("rev")); filter { eq("user_id", user.id); eq("rev", rev) }
            }.decodeList<JsonObject>()
            return rows.firstOrNull()?.get("rev")?.let { it.jsonPrimitive.content.toDoubleOrNull()?.toInt() }
        } else {
            // With no rev, a first row is inserted at rev 1.
            return try {
                val row = listOf(buildJsonObject {
                    put("user_id", user.id)
                    put("data", data)
                    put("rev", 1)
                })
                client.from("mise_data").insert(row)
                1
            } catch (e: PostgrestRestException) {
                // 23505 is Postgres's unique-violation code, meaning a row for this user already
                // exists, and it is returned as null. Other database errors go through friendly.
                if (e.code == "23505") null else throw CloudError(friendly(e.message ?: "Couldn't save."))
            }
        }
    }

    companion object {
        /**
         * The endpoint that deleteAccount sends its DELETE request to.
         */
        const val ACCOUNT_API = "https://account.example/api/account"
    }
}
