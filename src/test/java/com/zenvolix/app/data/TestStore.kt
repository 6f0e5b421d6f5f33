package com.zenvolix.app.data

import java.time.ZoneOffset

/** Keeps the doc in memory, as FileStorage keeps it in a file. */
class MemStorage(var text: String? = null) : DocStorage {
    override fun read() = text
    override fun write(json: String) { text = json }
    override fun clear() { text = null }
}

/** A store on a settable clock, in UTC; starts Monday 2026-03-02 09:00. */
class TestStore(val storage: MemStorage = MemStorage(), var now: Long = at("2026-03-02", "09:00")) {
    val store = MiseStore(storage) { now }
    fun minutes(m: Double) { now += (m * 60_000).toLong() }

    companion object {
        init { Time.zone = { ZoneOffset.UTC } }
        fun at(day: String, hm: String): Long { Time.zone = { ZoneOffset.UTC }; return Time.at(day, hm) }
    }
}
