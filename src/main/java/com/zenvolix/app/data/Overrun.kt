/*
 * Classifies an unfinished session by how long it has overrun its planned end or stayed paused,
 * and lists the end times offered when stopping it.
 */
package com.zenvolix.app.data

object Overrun {
    const val ASK_AFTER_MIN = 15
    const val AUTO_STOP_AFTER_MIN = 120
    const val PAUSE_STOP_AFTER_MIN = 240

    enum class State { OK, ASK, AUTOSTOP, PAUSED_STOP }

    fun state(s: Session, now: Double): State {
        if (s.endedAt != null || s.deleted) return State.OK
        // A paused session ignores overrun: 240 or more minutes paused gives PAUSED_STOP, and
        // anything less gives OK.
        s.pausedAt?.let { pausedAt ->
            return if (now - pausedAt >= PAUSE_STOP_AFTER_MIN * 60_000.0) State.PAUSED_STOP else State.OK
        }
        val overMs = now - MiseStore.plannedEnd(s)
        return when {
            // A session 30 minutes past plannedEnd has overMs of 1,800,000, which is past the
            // 15-minute ask mark but short of autostop.
            overMs >= AUTO_STOP_AFTER_MIN * 60_000.0 -> State.AUTOSTOP
            overMs >= ASK_AFTER_MIN * 60_000.0 -> State.ASK
            else -> State.OK
        }
    }

    data class Choice(val at: Double, val label: String)

    fun stopChoices(s: Session, latest: Double): List<Choice> {
        val plannedEnd = MiseStore.plannedEnd(s)
        val out = mutableListOf(Choice(plannedEnd, "When the timer ended"))
        for (m in listOf(15, 30, 60)) {
            val t = plannedEnd + m * 60_000.0
            // With latest 40 minutes past plannedEnd, only the 15 and 30 minute offsets qualify,
            // because each lands more than five minutes before latest.
            if (t < latest - 5 * 60_000.0) out.add(Choice(t, "About ${m} minutes after"))
        }
        if (latest > plannedEnd + 5 * 60_000.0) {
            out.add(Choice(latest, if (s.endedAt != null) "I kept going the whole time" else "I really kept going, until now"))
        }
        return out
    }
}
