// Stand-in for androidx.credentials (Credential Manager, a sign-in service that is not on Maven
// Central): the members GoogleSheet calls. The device's Google account is the run's setting
// `device.google.account`; with none set, it answers as Android does when no account is there.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

/** An option that can answer a request itself, as the account's provider would on a device. */
abstract class CredentialOption {
    internal abstract fun answer(account: String): Credential
}

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options += option }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

class CredentialManager private constructor() {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val account = System.getProperty("device.google.account")?.takeIf { it.isNotBlank() }
            ?: throw NoCredentialException("No credentials available")
        val option = request.credentialOptions.firstOrNull() ?: throw NoCredentialException("No options")
        return GetCredentialResponse(option.answer(account))
    }

    companion object {
        fun create(context: Context) = CredentialManager()
    }
}
