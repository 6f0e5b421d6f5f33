// Stand-in for Google's "Sign in with Google" option (a sign-in service, not on Maven Central):
// it answers with an unsigned ID token for the device's account, carrying the request's nonce,
// which the local Supabase stand-in accepts.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import java.util.Base64

class GetSignInWithGoogleOption private constructor(
    private val serverClientId: String,
    private val nonce: String?,
) : CredentialOption() {
    override fun answer(account: String): Credential {
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val claims = """{"iss":"https://accounts.google.com","aud":"$serverClientId","sub":"g-$account",""" +
            """"email":"$account","nonce":"${nonce ?: ""}","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val token = part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims) + "."
        return CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
            Bundle().apply { putString(GoogleIdTokenCredential.ID_TOKEN, token) })
    }

    class Builder(private val serverClientId: String) {
        private var nonce: String? = null
        fun setNonce(nonce: String?) = apply { this.nonce = nonce }
        fun build() = GetSignInWithGoogleOption(serverClientId, nonce)
    }
}

class GoogleIdTokenCredential private constructor(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        internal const val ID_TOKEN = "id_token"
        fun createFrom(data: Bundle) = GoogleIdTokenCredential(data.getString(ID_TOKEN) ?: "")
    }
}
