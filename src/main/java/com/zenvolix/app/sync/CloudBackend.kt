package com.zenvolix.app.sync

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

/** The cloud contract the app depends on. */
interface CloudBackend {
    /** reactive sign-in / sign-out changes. */
    val authChanges: Flow<CloudUser?>
    /**
     * A one-off read, unlike authChanges; null means nobody is signed in.
     */
    suspend fun currentUser(): CloudUser?

    /** Email OTP, step 1. */
    suspend fun sendCode(email: String)

    /** Email OTP, step 2 -- returns the signed-in user or throws [CloudError]. */
    suspend fun verifyCode(email: String, code: String): CloudUser

    /** Whether "Continue with Google" is wired at all; null by default. */
    suspend fun googleEnabled(): Boolean? = null

    /** Google sign-in end to end. False by default, for a backend with no Google
     * entry point; [context] is optional because such a backend never looks at it. */
    suspend fun signInWithGoogle(context: Context? = null): Boolean = false

    /** [onError] receives a message to show when handling the return fails. */
    fun handleReturn(intent: Intent, onError: (String) -> Unit = {}) {}

    /**
     * Unlike the Google and delete calls, signOut, the OTP calls, pull and push have no default,
     * so every backend must implement them.
     */
    suspend fun signOut()

    /** Deleting the account is not supported by default: this always throws [CloudError]. */
    suspend fun deleteAccount(): Unit =
        throw CloudError("Deleting your account needs a connection. Try again when you're online.")

    /** the newest copy and its row rev; null when there is none. */
    suspend fun pull(user: CloudUser): Pair<JsonObject, Int>?

    /** writes [data] on top of [rev]; returns the new rev, or null when the write didn't land. */
    suspend fun push(user: CloudUser, data: JsonObject, rev: Int?): Int?
}
