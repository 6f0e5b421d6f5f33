package com.zenvolix.app.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the server to delete the account behind the bearer token. Returns the
 * HTTP status and the response body, or a null body when it can't be read.
 */
private suspend fun deleteAccountRequest(token: String): Pair<Int, String?> = try {
    val connection = URL("https://api-host.example/api/account").openConnection() as HttpURLConnection
    connection.run {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 15000
        readTimeout = 30000
        useCaches = false
        setRequestProperty("content-type", "application/json")
        setRequestProperty("authorization", "Bearer $token")
        outputStream.use { it.write("""{"action":"delete-account"}""".toByteArray()) }
    }
    // Reading responseCode sends the request; an HTTP error status comes back as a number here
    // rather than an IOException.
    val status = connection.responseCode
    // Any failure reading the body, or a null errorStream, leaves the body null and keeps the
    // status.
    val body = runCatching {
        (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }
    }.getOrNull()
    status to body
} catch (e: IOException) {
    // Every IOException, timeouts included, is reported as offline.
    throw CloudError("You're offline. Deleting your account needs a connection.")
}
