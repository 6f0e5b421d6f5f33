package com.zenvolix.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.compose.runtime.mutableStateOf
import kotlin.concurrent.thread
import kotlin.random.Random

// Small synthesized cues (notification tones) and focus ambience (brown noise /
// rain) for session start, completion, and blocked-time end. Generated on the fly
// - no asset files. All best-effort: any failure (headless test, no audio device)
// is swallowed so it can never crash.
object Sounds {
    private const val RATE = 44100
    private var prefs: SharedPreferences? = null
    /** Persisted focus-sound selection: "off" | "brown" | "rain". */
    val focus = mutableStateOf("off")
    val LABEL = mapOf("off" to "Sound off", "brown" to "Brown noise", "rain" to "Rain")

    /** Load the persisted focus-sound selection. */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("mo.sound", Context.MODE_PRIVATE)
        focus.value = prefs?.getString("focus", "off") ?: "off"
    }

    /** Cycle off -> brown -> rain -> off and persist. */
    fun cycleFocus() {
        val order = listOf("off", "brown", "rain")
        // indexOf gives -1 for a stored value outside the list, so (-1 + 1) % 3 = 0 resets the
        // selection to "off".
        focus.value = order[(order.indexOf(focus.value) + 1) % order.size]
        prefs?.edit()?.putString("focus", focus.value)?.apply()
    }

    // Render notes (frequency, start s, length s) and play them on a short-lived
    // thread (never blocks the UI). triangle[k] picks a triangle wave instead of a
    // sine for note k.
    private fun play(notes: List<Triple<Double, Double, Double>>, gains: List<Double>, triangle: List<Boolean>): Thread =
        thread(name = "mo-tone") {
            try {
                // Adds 0.06 s of silence after the last note ends. For done(): max(0.35, 0.12 +
                // 0.5) + 0.06 = 0.68 s, which is 29988 samples.
                val total = (notes.maxOf { it.second + it.third } + 0.06)
                val n = (total * RATE).toInt()
                val pcm = ShortArray(n)  // mono mix of all notes
                notes.forEachIndexed { k, note ->
                    val (freq, start, len) = note
                    val g = gains[k]
                    val tri = triangle[k]
                    val s0 = (start * RATE).toInt()
                    // Clamps the note to the buffer so a rounding overrun can never index past n.
                    val s1 = ((start + len) * RATE).toInt().coerceAtMost(n)
                    for (i in s0 until s1) {
                        val t = (i - s0) / RATE.toDouble()
                        val ang = 2.0 * Math.PI * freq * t
                        val v = if (tri) 2.0 / Math.PI * Math.asin(Math.sin(ang)) else Math.sin(ang)
                        // quick 10 ms attack, then exponential decay over the note length
                        val env = if (t < 0.01) t / 0.01 else Math.exp(-6.0 * (t - 0.01) / len)
                        val s = v * env * g
                        // Overlapping notes add together and are clipped to ±32767 instead of
                        // wrapping around.
                        pcm[i] = (pcm[i] + (s * 32767).toInt()).coerceIn(-32767, 32767).toShort()
                    }
                }
                // A static track needs the whole clip up front, and 16-bit mono takes 2 bytes per
                // sample, so the buffer is n * 2.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(n * 2)
                    .build()
                track.write(pcm, 0, n)
                track.play()
                // Sleeps 100 ms past the clip's length so release() cannot cut off the end.
                Thread.sleep((total * 1000).toLong() + 100)
                track.release()
            } catch (_: Throwable) { }
        }

    // Work starts: a quick two-note cue, a louder high triangle over a quieter low sine.
    fun start(): Thread = play(
        listOf(Triple(520.0, 0.0, 0.09), Triple(260.0, 0.0, 0.12)),
        listOf(0.16, 0.08),
        listOf(true, false),
    )

    // Finish: a soft rising pair of tones.
    fun done(): Thread = play(
        listOf(Triple(660.0, 0.0, 0.35), Triple(990.0, 0.12, 0.5)),
        listOf(0.12, 0.12),
        listOf(false, false),
    )

    // Blocked time ends: a soft double chime, no harshness.
    fun timesUp(): Thread = play(
        listOf(Triple(880.0, 0.0, 0.30), Triple(660.0, 0.25, 0.40)),
        listOf(0.12, 0.12),
        listOf(false, false),
    )

    // Pick the focus ambience to hear (stops it when kind == "off").
    @Synchronized fun setFocus(kind: String) {
        if (kind == "off") { stopFocus(); return }
        // A same-kind player that is already fading (stopAt set) is replaced. A running one is
        // left alone.
        if (current?.kind == kind && current?.stopAt == 0L) return
        stopFocus()
        val p = Player(kind)
        current = p
        thread(name = "mo-focus-sound") { runFocus(p) }
    }

    // Fade the running ambience and stop it.
    @Synchronized fun stopFocus() {
        // stopAt is set only once. The focus thread measures its 600 ms fade-out from this
        // timestamp.
        current?.let { if (it.stopAt == 0L) it.stopAt = System.currentTimeMillis() }
        // Clears current right away so a new player can start while the old thread is still
        // fading.
        current = null
    }

    // Streaming generator state; @Volatile stopAt is the one cross-thread signal.
    private class Player(val kind: String) { @Volatile var stopAt = 0L }
    private var current: Player? = null

    // Stream brown noise (leaky random walk) or rain (high-passed then low-passed
    // white noise) into a streaming AudioTrack, fading in over 1.5 s to a quiet
    // volume; loop until stopAt is set, then fade out over 600 ms and release.
    private fun runFocus(p: Player) {
        try {
            val kind = p.kind
            val track = AudioTrack.Builder()
                // MEDIA + MUSIC so it routes to the media stream.
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(8192)
                .build()
            track.play()

            val target = if (kind == "brown") 0.5 else 0.22  // quiet by default
            var b = 0.0
            var prev = 0.0; var hp = 0.0; var lp = 0.0
            val chunk = 2048
            val buf = ShortArray(chunk)
            val t0 = System.currentTimeMillis()
            while (true) {
                val now = System.currentTimeMillis()
                val stopAt = p.stopAt
                // Example: 750 ms after start, fadeIn is 0.5.
                val fadeIn = ((now - t0) / 1500.0).coerceAtMost(1.0)
                // Example: 300 ms after stop, fadeOut is 0.5. It is checked once per chunk, so the
                // stop lands on a chunk boundary.
                val fadeOut = if (stopAt > 0L) (1.0 - (now - stopAt) / 600.0) else 1.0
                if (fadeOut <= 0.0) break
                val env = fadeIn * target * fadeOut
                for (i in 0 until chunk) {
                    val w = Random.nextDouble() * 2.0 - 1.0
                    val out = if (kind == "brown") {
                        // Dividing by 1.02 pulls the walk back toward zero, so |b| stays ≤ 1 and
                        // the output stays within ±3.5 before env.
                        b = (b + w * 0.02) / 1.02
                        3.5 * b
                    } else {
                        // hiss: one-pole high-pass of the white noise, then a one-pole low-pass
                        hp = 0.9397488167563002 * (hp + w - prev)
                        lp += 0.42557604001214433 * (hp - lp)
                        // Must run after hp is computed, because the high-pass uses the previous
                        // white sample.
                        prev = w
                        1.4 * lp
                    }
                    buf[i] = (out * env * 32767).toInt().coerceIn(-32767, 32767).toShort()
                }
                track.write(buf, 0, chunk)  // blocking write paces the loop to ~46 ms/chunk
            }
            // Reached only after the fade-out finishes, so the last write is already near silence.
            track.stop()
            track.release()
        } catch (_: Throwable) { }
    }
}
