package com.zenvolix.app

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.net.InetSocketAddress
import local.LocalSupabase

/** The code's fixed https hosts, served on this machine (port 443) from a path -> (status, body) table. */
class LocalHttps : Closeable {
    /**
     * Keyed by the URI path only, so query strings are ignored.
     */
    val pages = HashMap<String, Pair<Int, String>>()
    var hits = 0
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(LocalSupabase.tls())
        createContext("/") { ex ->
            hits++
            val (status, body) = pages[ex.requestURI.path] ?: (404 to "not here")
            val bytes = body.toByteArray()
            // Uses the byte count, not the character count, so multi-byte text is not cut short.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * A delay of zero does not wait for open exchanges to finish.
     */
    override fun close() = server.stop(0)
}
