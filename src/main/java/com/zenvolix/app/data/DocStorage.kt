package com.zenvolix.app.data

/** Reads, writes and clears the stored document JSON. */
interface DocStorage {
    /**
     * The result may be null, so callers need a fallback.
     */
    fun read(): String?

    fun write(json: String)

    fun clear()
}
