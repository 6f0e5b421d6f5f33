package com.zenvolix.app.sync

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.UUID

/** Gets a Google ID token from the native Credential Manager sheet. */
object GoogleSheet {

    /**
     * Only Token carries a usable result; Unavailable holds a reason string, not a message meant
     * for the user.
     */
    sealed interface Result {
        data class Token(val idToken: String, val rawNonce: String) : Result
        /** The user closed the sheet. Not an error. */
        data object Cancelled : Result
        data class Unavailable(val why: String) : Result
    }

    /** [webClientId] is the OAuth web client id the token is issued for; [context] is
     * the context the credential sheet is shown from. */
    suspend fun idToken(context: Context, webClientId: String): Result {
        // A blank id returns before any sheet is shown.
        if (webClientId.isBlank()) return Result.Unavailable("no web client id")
        // Google gets the SHA-256 of the nonce; the raw one is returned with the token.
        val rawNonce = UUID.randomUUID().toString()
        // Lowercase hex, two digits per byte, so the 32-byte digest becomes 64 characters.
        val hashed = MessageDigest.getInstance("SHA-256")
            .digest(rawNonce.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(hashed)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        return try {
            val credential = CredentialManager.create(context).getCredential(context, request).credential
            // Only a custom credential of the Google ID token type yields a token; any other
            // credential is Unavailable with its type named.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                Result.Token(GoogleIdTokenCredential.createFrom(credential.data).idToken, rawNonce)
            } else {
                Result.Unavailable("unexpected credential ${credential.type}")
            }
        } catch (e: GetCredentialCancellationException) {
            // Closed by the user counts as Cancelled; any other close is reported.
            Log.i("MoSync", "google sheet closed: ${e.message}")
            // A null message is treated as empty, so it never counts as Cancelled and is reported
            // as Unavailable.
            if ((e.message ?: "").contains("user", ignoreCase = true)) Result.Cancelled
            else Result.Unavailable("closed: ${e.message}")
        } catch (e: Exception) {
            // Keep the exception class name in the reason.
            Result.Unavailable("${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }
}
