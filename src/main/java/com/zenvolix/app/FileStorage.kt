package com.zenvolix.app

import com.zenvolix.app.data.DocStorage
import java.io.File
import java.util.concurrent.Executors

/** On-device document persistence in a single JSON file. Writes and clears hop onto a
 *  single background thread; writes go through a write-then-rename of a temp file. */
class FileStorage(private val file: File) : DocStorage {
    /**
     * One thread runs writes and clears in submission order, so the last call wins.
     */
    private val io = Executors.newSingleThreadExecutor()
    override fun read(): String? = try {
        if (file.exists()) file.readText() else null
    } catch (_: Throwable) { null }

    override fun write(json: String) {
        io.execute {
            try {
                val tmp = File(file.parentFile, "${file.name}.tmp")
                tmp.writeText(json)
                // If the rename fails, write the file directly and drop the temp file.
                if (!tmp.renameTo(file)) { file.writeText(json); tmp.delete() }
            } catch (_: Throwable) { /* non-fatal */ }
        }
    }

    override fun clear() {
        io.execute { try { file.delete() } catch (_: Throwable) {} }
    }
}
