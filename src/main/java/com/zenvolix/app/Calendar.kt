/*
 * Keeps one calendar snapshot (link, fetch time, events, error) in a StateFlow and mirrors it to a
 * JSON file in app storage. init restores the last snapshot from that file and must run first, or
 * save has no file and only updates the flow. refresh serializes callers with a mutex, decides
 * whether to fetch, runs fetch on the IO dispatcher and passes the result to save, which publishes
 * and persists it. A failed fetch still yields a State carrying a user-facing error and a
 * backdated timestamp.
 */
package com.zenvolix.app

import android.content.Context
import com.zenvolix.app.data.CalEvent
import com.zenvolix.app.data.Ics
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Fetches + caches the user's iCal (.ics) calendar. We pull the raw iCal text and do
 *  the parsing on-device (see [Ics]); the only request goes directly to the calendar host.
 *
 *  A refresh only fetches when forced, when the link changed, or when the cache is >20 min stale.
 */
object Calendar {

    data class State(
        val url: String = "",
        val at: Long = 0L,
        val events: List<CalEvent> = emptyList(),
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val lock = Mutex()

    /**
     * Twenty minutes in milliseconds (1,200,000), compared with the age of State.at in refresh.
     */
    private const val TTL = 20 * 60_000L
    /**
     * Stays null until init runs; until then save skips the disk write.
     */
    private var file: File? = null

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "calendar.json")
        // A missing or malformed cache file throws here and is swallowed, leaving the default
        // empty State.
        runCatching {
            val o = JSONObject(file!!.readText())
            val arr = o.getJSONArray("events")
            val events = (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let { e ->
                    CalEvent(
                        uid = e.getString("uid"), title = e.getString("title"),
                        start = e.getLong("start"), end = e.getLong("end"),
                        allDay = e.getBoolean("allDay"),
                        location = e.optString("location").ifEmpty { null },
                    )
                }
            }
            // An empty stored error or location string maps back to null, mirroring how save
            // writes nulls as "".
            _state.value = State(o.getString("url"), o.getLong("at"), events,
                o.optString("error").ifEmpty { null })
        }
    }

    /**
     * Publishes before writing, and a failed write is ignored, so memory can be ahead of the file.
     */
    private fun save(s: State) {
        _state.value = s
        runCatching {
            val arr = org.json.JSONArray()
            s.events.forEach {
                arr.put(
                    JSONObject()
                        .put("uid", it.uid).put("title", it.title)
                        .put("start", it.start).put("end", it.end).put("allDay", it.allDay)
                        .put("location", it.location ?: "")
                )
            }
            file?.writeText(
                JSONObject().put("url", s.url).put("at", s.at).put("events", arr)
                    .put("error", s.error ?: "").toString()
            )
        }
    }

    /** Refresh from [url] when stale (or forced). An empty url clears the calendar. */
    suspend fun refresh(url: String?, force: Boolean = false) {
        lock.withLock {
            val cur = state.value
            if (url.isNullOrBlank()) {
                // Saves only when something is cached, so repeated blank links cause no writes.
                if (cur.url.isNotEmpty() || cur.events.isNotEmpty()) save(State())
                return
            }
            val stale = System.currentTimeMillis() - cur.at >= TTL
            // Fetched at 10:00: a plain refresh at 10:15 returns here; at 10:20 the age equals
            // TTL, stale is true and it fetches.
            if (!force && cur.url == url && !stale) return
            val fetched = withContext(Dispatchers.IO) { fetch(url) }
            // Keep showing the last good events if THIS refresh errored (e.g. offline).
            val events = if (fetched.error != null && cur.url == url) cur.events else fetched.events
            save(fetched.copy(events = events))
        }
    }

    private fun fetch(raw: String): State {
        val now = System.currentTimeMillis()
        // Backdating by 18 minutes makes the snapshot stale 2 minutes later, since 18 + 2 = 20.
        val fail = State(url = raw, at = now - 18 * 60_000L)   // retry in ~2 min, not 20
        val url = runCatching {
            // A leading webcal: is swapped for https: in any letter case; a URL that fails to
            // parse becomes the error state.
            URL(raw.trim().replace(Regex("^webcal:", RegexOption.IGNORE_CASE), "https:"))
        }.getOrNull() ?: return fail.copy(error = "That doesn't look like a calendar link.")
        if (url.protocol != "https") return fail.copy(error = "Use the https (or webcal) calendar link.")

        return try {
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "text/calendar")
            }
            if (conn.responseCode !in 200..299)
                return fail.copy(error = "The calendar didn't answer (${conn.responseCode}). Check the link is the secret/private iCal address.")
            // Keeps at most the first 5,000,000 characters of the body.
            val body = conn.inputStream.bufferedReader().use { it.readText() }.take(5_000_000)
            if (!body.contains("BEGIN:VCALENDAR"))
                return fail.copy(error = "That link didn't return a calendar. Use the iCal (.ics) address.")
            // Window runs from 7 days before now to 14 days after (86,400,000 ms per day), capped
            // at 600 events.
            val evs = Ics.eventsBetween(body, now - 7 * 86_400_000L, now + 14 * 86_400_000L)
                .take(600)
            State(url = raw, at = now, events = evs)
        } catch (e: Exception) {
            fail.copy(error = "Couldn't reach the calendar. Try again in a minute.")
        }
    }
}
