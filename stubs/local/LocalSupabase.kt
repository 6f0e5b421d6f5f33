// Stand-in for the Supabase server (which can't be had here): a small local server on 127.0.0.1
// doing what the app's client asks of it. Auth with email one-time codes (it "emails" a code by
// printing it), sessions with token refresh, Google ID-token and PKCE sign-in, the `mise_data`
// table over REST, and the account-delete endpoint over HTTPS. Start it by hand with
// `mvn -q compile exec:java` (see README).
package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LocalSupabase(
    port: Int = 0,
    /** Port of the HTTPS account API (the app's fixed host points here); null serves none. */
    accountPort: Int? = null,
    /** The Google account that signs in on the browser page. */
    var browserGoogleAccount: String = "browser.user@example.com",
    var googleEnabled: Boolean = true,
) : Closeable {
    private class User(val id: String, val email: String, val provider: String, val created: Instant)
    private class Row(var data: JsonElement, var rev: Int)

    private val users = LinkedHashMap<String, User>()           // email -> user
    private val codes = HashMap<String, String>()               // email -> code
    private val access = HashMap<String, String>()              // access token -> user id
    private val refresh = HashMap<String, String>()             // refresh token -> user id
    private val pkce = HashMap<String, Pair<String, String>>()  // auth code -> (user id, challenge)
    private val rows = LinkedHashMap<String, Row>()             // user id -> row
    private val random = SecureRandom()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/auth/v1/") { ex -> answer(ex) { auth(ex) } }
        createContext("/rest/v1/mise_data") { ex -> answer(ex) { table(ex) } }
        start()
    }
    private val https = accountPort?.let { p ->
        HttpsServer.create(InetSocketAddress("127.0.0.1", p), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            createContext("/api/account") { ex -> answer(ex) { account(ex) } }
            start()
        }
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"
    val key = "local-anon-key"

    @Synchronized fun lastCode(email: String): String? = codes[email.lowercase()]
    @Synchronized fun row(userId: String): Pair<JsonElement, Int>? = rows[userId]?.let { it.data to it.rev }
    @Synchronized fun userId(email: String): String? = users[email.lowercase()]?.id

    override fun close() { http.stop(0); https?.stop(0) }

    // ── plumbing ──

    private class Reply(val status: Int, val body: String? = null, val location: String? = null)

    private fun answer(ex: HttpExchange, handle: () -> Reply) {
        val r = try { synchronized(this) { handle() } } catch (e: Exception) { Reply(500, err(500, e.toString())) }
        r.location?.let { ex.responseHeaders.add("Location", it) }
        val bytes = r.body?.toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(r.status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { b -> ex.responseBody.use { it.write(b) } }
        ex.close()
    }

    private fun body(ex: HttpExchange): JsonElement? =
        ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun bearer(ex: HttpExchange): User? =
        access[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.let { id -> users.values.find { it.id == id } }

    private fun err(status: Int, msg: String, code: String? = null) = buildJsonObject {
        put("code", status); put("error_code", code ?: "unexpected_failure"); put("msg", msg); put("message", msg)
    }.toString()

    private fun token(n: Int = 24) = ByteArray(n).also { random.nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", u.email)
        put("email_confirmed_at", u.created.toString()); put("created_at", u.created.toString())
        put("updated_at", Instant.now().toString())
        put("app_metadata", buildJsonObject { put("provider", u.provider) })
        put("user_metadata", JsonObject(emptyMap())); put("identities", JsonArray(emptyList()))
    }

    private fun userFor(email: String, provider: String) =
        users.getOrPut(email.lowercase()) { User(UUID.randomUUID().toString(), email.lowercase(), provider, Instant.now()) }

    private fun session(u: User): Reply {
        val part = { s: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray()) }
        val claims = """{"sub":"${u.id}","email":"${u.email}","role":"authenticated","aud":"authenticated","exp":${Instant.now().epochSecond + 3600}}"""
        // The third part is random bytes, not an HS256 signature, and the exp claim is never
        // checked: the token is accepted only because it is a key in access, so unlike Supabase it
        // stays valid until logout, account deletion or close.
        val at = part("""{"alg":"HS256","typ":"JWT"}""") + "." + part(claims) + "." + token(16)
        val rt = token()
        access[at] = u.id; refresh[rt] = u.id
        return Reply(200, buildJsonObject {
            put("access_token", at); put("token_type", "bearer"); put("expires_in", 3600)
            put("refresh_token", rt); put("user", userJson(u))
        }.toString())
    }

    private fun claims(jwt: String): JsonObject? = runCatching {
        Json.parseToJsonElement(Base64.getUrlDecoder().decode(jwt.split('.')[1]).decodeToString()).jsonObject
    }.getOrNull()

    private fun JsonElement?.str(k: String) = (this as? JsonObject)?.get(k)?.let { (it as? JsonPrimitive)?.content }

    // ── auth ──

    private fun auth(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.removePrefix("/auth/v1/")
        val q = query(ex)
        return when (path) {
            "settings" -> Reply(200, """{"external":{"email":true,"google":$googleEnabled},"disable_signup":false}""")
            "otp" -> {
                val email = body(ex).str("email")?.lowercase() ?: return Reply(400, err(400, "An email address is required"))
                // Codes never expire here, and a new request replaces the previous code; Supabase
                // also rejects one-time codes after an expiry time.
                val code = (100000 + random.nextInt(900000)).toString()
                codes[email] = code
                println("LocalSupabase: sign-in code for $email is $code")
                Reply(200, "{}")
            }
            "verify" -> {
                val b = body(ex); val email = b.str("email")?.lowercase() ?: ""
                if (codes[email] == null || codes[email] != b.str("token"))
                    return Reply(403, err(403, "Token has expired or is invalid", "otp_expired"))
                codes.remove(email)
                session(userFor(email, "email"))
            }
            "token" -> grant(q["grant_type"], body(ex))
            "authorize" -> {
                if (q["provider"] != "google" || !googleEnabled) return Reply(400, err(400, "Unsupported provider: provider is not enabled"))
                val redirect = q["redirect_to"] ?: return Reply(400, err(400, "redirect_to is required"))
                val code = token()
                // Unlike Supabase, no Google page is shown: the code is issued at once for
                // browserGoogleAccount. The challenge is stored as given and later compared with
                // an S256 hash of the verifier, so a plain-method challenge never matches, and a
                // missing one becomes empty.
                pkce[code] = userFor(browserGoogleAccount, "google").id to (q["code_challenge"] ?: "")
                Reply(302, location = redirect + (if ('?' in redirect) "&" else "?") + "code=$code")
            }
            "user" -> bearer(ex)?.let { Reply(200, userJson(it).toString()) } ?: Reply(401, err(401, "invalid JWT: unable to parse or verify signature"))
            "logout" -> {
                val id = access.remove(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                if (id != null) refresh.values.removeAll { it == id }
                Reply(204)
            }
            else -> Reply(404, err(404, "not found: $path"))
        }
    }

    private fun grant(type: String?, b: JsonElement?): Reply {
        val bad = Reply(400, err(400, "Invalid login credentials", "invalid_grant"))
        return when (type) {
            "refresh_token" -> {
                val id = refresh.remove(b.str("refresh_token")) ?: return Reply(400, err(400, "Invalid Refresh Token: Refresh Token Not Found", "refresh_token_not_found"))
                users.values.find { it.id == id }?.let { session(it) } ?: bad
            }
            "id_token" -> {
                // Only the decoded claims are read; the token's signature, issuer, audience and
                // expiry go unchecked, whereas Supabase verifies Google ID tokens, so a token
                // accepted here can be refused there.
                val c = claims(b.str("id_token") ?: "") ?: return bad
                val want = c.str("nonce") ?: ""
                val got = sha256(b.str("nonce") ?: "").joinToString("") { "%02x".format(it) }
                if (b.str("provider") != "google" || !googleEnabled || want != got) return Reply(400, err(400, "Passed nonce and nonce in id_token should either both exist or not."))
                session(userFor(c.str("email") ?: return bad, "google"))
            }
            "pkce" -> {
                val (id, challenge) = pkce.remove(b.str("auth_code")) ?: return Reply(404, err(404, "invalid flow state, no valid flow state found", "flow_state_not_found"))
                val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(b.str("code_verifier") ?: ""))
                if (verifier != challenge) return Reply(403, err(403, "code challenge does not match previously saved code verifier", "bad_code_verifier"))
                users.values.find { it.id == id }?.let { session(it) } ?: bad
            }
            else -> bad
        }
    }

    // ── the mise_data table, one row per user ──

    private fun table(ex: HttpExchange): Reply {
        val u = bearer(ex) ?: return Reply(401, """{"code":"PGRST301","message":"JWT expired","details":null,"hint":null}""")
        val q = query(ex)
        val filterUser = q["user_id"]?.removePrefix("eq.")
        val cols = q["select"]?.split(',')
        fun pick(r: Row) = buildJsonObject {
            if (cols == null || "data" in cols) put("data", r.data)
            if (cols == null || "rev" in cols) put("rev", r.rev)
        }
        return when (ex.requestMethod) {
            "GET" -> Reply(200, JsonArray(listOfNotNull(rows[u.id]?.takeIf { filterUser == null || filterUser == u.id }?.let(::pick))).toString())
            "POST" -> {
                val list = when (val b = body(ex)) { is JsonArray -> b.map { it.jsonObject }; is JsonObject -> listOf(b); else -> emptyList() }
                for (r in list) {
                    if (r.str("user_id") != u.id) return Reply(403, """{"code":"42501","message":"new row violates row-level security policy","details":null,"hint":null}""")
                    if (rows.containsKey(u.id)) return Reply(409, """{"code":"23505","message":"duplicate key value violates unique constraint \"mise_data_pkey\"","details":"Key (user_id) already exists.","hint":null}""")
                    rows[u.id] = Row(r["data"] ?: JsonObject(emptyMap()), r["rev"]?.jsonPrimitive?.content?.toIntOrNull() ?: 1)
                }
                // Always 201 with no body, even when the request asks for the inserted rows back.
                Reply(201)
            }
            "PATCH" -> {
                val b = body(ex) as? JsonObject ?: return Reply(400, """{"code":"PGRST102","message":"Empty or invalid json","details":null,"hint":null}""")
                val row = rows[u.id]?.takeIf { filterUser == u.id && q["rev"]?.removePrefix("eq.") == it.rev.toString() }
                if (row != null) {
                    b["data"]?.let { row.data = it }
                    b["rev"]?.jsonPrimitive?.content?.toIntOrNull()?.let { row.rev = it }
                }
                // Always 200 with the matching rows, whatever the Prefer header says; PostgREST
                // answers a PATCH with 204 and no body unless return=representation is asked for.
                Reply(200, JsonArray(listOfNotNull(row?.let(::pick))).toString())
            }
            else -> Reply(405, """{"code":"PGRST000","message":"method not allowed","details":null,"hint":null}""")
        }
    }

    // ── account API ──

    private fun account(ex: HttpExchange): Reply {
        if (ex.requestMethod != "DELETE") return Reply(405, """{"error":"Use DELETE."}""")
        val u = bearer(ex) ?: return Reply(401, """{"error":"Sign in again, then delete your account."}""")
        users.remove(u.email); rows.remove(u.id)
        access.values.removeAll { it == u.id }; refresh.values.removeAll { it == u.id }
        return Reply(200, """{"deleted":true}""")
    }

    companion object {
        /** TLS from the key store named by -Dlocal.tls.keystore (password -Dlocal.tls.password, default changeit). */
        fun tls(): SSLContext {
            val pass = (System.getProperty("local.tls.password") ?: "changeit").toCharArray()
            val ks = KeyStore.getInstance("PKCS12").apply {
                File(System.getProperty("local.tls.keystore") ?: error("set -Dlocal.tls.keystore")).inputStream().use { load(it, pass) }
            }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        @JvmStatic fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 54321
            val accountPort = args.getOrNull(1)?.toInt()
            val server = LocalSupabase(port, accountPort)
            println("LocalSupabase: serving ${server.url} (key ${server.key})" + (accountPort?.let { ", account API on https port $it" } ?: ""))
        }
    }
}
