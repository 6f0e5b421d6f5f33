/*
 * Plays short vibrations for UI events through one Vibrator that init looks up, via
 * VibratorManager on Android 12 and later. Before init runs, or on a device without a vibrator,
 * the vibration is skipped, but the sound still plays when soundOn returns true. Every vibrate
 * call runs inside runCatching, so any failure is swallowed.
 */
package com.zenvolix.app.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

// Haptic feedback, with an optional sound layered on top.
object Feel {
    private var vib: Vibrator? = null

    // Whether a sound plays along with the vibration. Defaults to off.
    var soundOn: () -> Boolean = { false }

    fun init(ctx: Context) {
        vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(VibratorManager::class.java))?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        }
    }

    private fun one(ms: Long, amp: Int) = runCatching {
        val v = vib
        if (v != null && v.hasVibrator()) {
            // Falls back to -1, the default amplitude, when the vibrator cannot vary its strength.
            v.vibrate(VibrationEffect.createOneShot(ms, if (v.hasAmplitudeControl()) amp else -1))
        }
    }

    private fun wave(timings: LongArray, amps: IntArray) = runCatching {
        val v = vib
        if (v != null && v.hasVibrator()) {
            v.vibrate(
                if (v.hasAmplitudeControl()) VibrationEffect.createWaveform(timings, amps, -1)
                else VibrationEffect.createWaveform(timings, -1)
            )
        }
    }

    fun tap() { one(6, 90) }
    fun start() { one(12, 140); if (soundOn()) Sounds.start() }
    /**
     * Timings alternate off and on: a 10 ms pulse, a 40 ms gap, then an 18 ms pulse; the final -1
     * means the pattern does not repeat.
     */
    fun done() { wave(longArrayOf(0, 10, 40, 18), intArrayOf(0, 160, 0, 200)); if (soundOn()) Sounds.done() }
    fun timesUp() { wave(longArrayOf(0, 30, 80, 30), intArrayOf(0, 200, 0, 200)); if (soundOn()) Sounds.timesUp() }
}
