package com.zenvolix.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.zenvolix.app.data.bool
import com.zenvolix.app.data.int
import com.zenvolix.app.data.parseObject
import com.zenvolix.app.data.str
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/*
  Self-hosted update checker. Installs from Google Play are updated by the
  store, so this never runs there.

    It fetches one small JSON feed at [FEED]:

        {
          "versionCode": 12,
          "versionName": "1.2.0",
          "url": "https://app.example/android",
          "notes": "Fixes and speed-ups",
          "minVersionCode": 6
        }

    That is the ONLY request — a plain GET, no SDK, no analytics.

  Throttling: checks AT MOST once a day; otherwise the cached reply is
  reused. `required` is set when `currentVersionCode < minVersionCode`
  or when the feed sets it.
*/

object Updates {

    // The app checks this off the main thread, at most once a day, fails
    // silently if it's down, and only offers an update when versionCode is
    // greater than this build's.
    const val FEED = "https://app.example/downloads/android.json"
    private const val SITE = "https://app.example/"
    private const val FALLBACK = "https://app.example/android"

    data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String?,
        val required: Boolean
    )

    private val _available = MutableStateFlow<Info?>(null)
    val available: StateFlow<Info?> = _available

    private const val DAY = 24L * 60 * 60 * 1000
    /**
     * 3 days = 259,200,000 ms; "Later" tapped at time t hides that release until t + LATER_MS.
     */
    private const val LATER_MS = 3L * DAY

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("mo.updates", Context.MODE_PRIVATE)

    // Play installs are updated by the store, no point in us doing so
    private fun fromStore(ctx: Context): Boolean = runCatching {
        val pm = ctx.packageManager
        val installer = if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(ctx.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
        }
        // Any exception, such as an unknown package name, yields false, so the checker runs.
        installer == "com.android.vending"
    }.getOrDefault(false)

    private fun publish(ctx: Context, info: Info?, now: Long) {
        // Snoozes are keyed by versionCode, so a newer release shows again at once; a required
        // update ignores any snooze.
        val snoozed = info != null && !info.required &&
            (now - prefs(ctx).getLong("later.${info.versionCode}", 0)) < LATER_MS
        _available.value = if (snoozed) null else info
    }

    /** Cold start: show the cached verdict immediately, no network */
    fun init(ctx: Context) {
        if (fromStore(ctx)) return
        prefs(ctx).getString("feed", null)?.let { publish(ctx, decide(it, BuildConfig.VERSION_CODE), System.currentTimeMillis()) }
    }

    /**
     * Check the feed (the only request we make), at most once a day unless
     * [force]. A failure keeps the last good verdict and never throws.
     */
    suspend fun check(ctx: Context, force: Boolean = false) {
        if (fromStore(ctx)) return
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // Within a day of the last good check, the cached reply is re-evaluated instead of
        // fetched, so a newer build or an expired snooze still takes effect.
        if (!force && (now - p.getLong("checkedAt", 0)) < DAY) {
            p.getString("feed", null)?.let { publish(ctx, decide(it, BuildConfig.VERSION_CODE), now) }
            return
        }
        val body = withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL(FEED).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000; useCaches = false
                }
                // A non-2xx status leaves withContext with null, so checkedAt is not written and
                // the next call fetches again.
                conn.responseCode.takeIf { it in 200..299 } ?: return@withContext null
                // Bodies longer than 4000 chars are cut; the cut text is usually not valid JSON
                // and is then dropped by the parse check below.
                conn.inputStream.bufferedReader().use { it.readText() }.take(4000)
            }.getOrNull()
        } ?: return   // unreachable / garbage; try again next time
        // Only keep and honor a well-formed reply; a capture page (e.g. a
        // hosted-site placeholder) is not JSON, so it must not throttle us.
        if (parseObject(body) == null) return
        // checkedAt and feed are written together, and only for a parsed reply, so the throttle
        // always has a usable cache behind it.
        p.edit().putLong("checkedAt", now).putString("feed", body).apply()
        publish(ctx, decide(body, BuildConfig.VERSION_CODE), now)
    }

    /** The user tapped "Later": hide THIS release's bar for the snooze window. */
    fun later(ctx: Context) {
        val info = _available.value ?: return
        if (info.required) return
        prefs(ctx).edit().putLong("later.${info.versionCode}", System.currentTimeMillis()).apply()
        _available.value = null
    }

    /** Does nothing in this build. */
    fun debugFeed(ctx: Context, json: String) {
    }

    /**
     * Pure decision, no I/O. Returns an [Info] only when [json] advertises a
     * `versionCode` greater than [current]. Unit-testable on the JVM.
     * `required` wins when `current < minVersionCode` (or the feed sets it).
     */
    fun decide(json: String, current: Int): Info? {
        val o = parseObject(json) ?: return null
        val code = o.int("versionCode") ?: return null
        if (code <= current) return null
        // The feed must not be able to send users elsewhere: url is honoured
        // only when under our own host, otherwise we fall back to that page.
        val url = (o.str("url")?.takeIf { it.startsWith(SITE) } ?: FALLBACK)
        return Info(
            versionCode = code,
            versionName = o.str("versionName").orEmpty(),
            url = url,
            // notes is shown as a plain line; cap it so a bad feed can't
            // inject a wall of text into the UI.
            notes = o.str("notes")?.trim()?.takeIf { it.isNotEmpty() }?.take(140),
            required = (o.int("minVersionCode") ?: 0) > current || (o.bool("required") == true)
        )
    }
}
