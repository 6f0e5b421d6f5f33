// Stand-in for androidx.credentials.exceptions (not on Maven Central): the errors a request ends in.
package androidx.credentials.exceptions

open class GetCredentialException(message: String?) : Exception(message)

class GetCredentialCancellationException(message: String? = null) : GetCredentialException(message)

class NoCredentialException(message: String? = null) : GetCredentialException(message)
