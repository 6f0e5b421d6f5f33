package com.zenvolix.app.data

import kotlin.comparisons.compareBy

/**
 * The gentle nudge engine.
 *
 * Plans nudges from the calendar, the running timer, items, routines, bills, memories, meals and
 * care settings. Nudge copy asks rather than instructs, and a timer running past its end switches
 * to orienting questions instead of repeating itself.
 */
object Nudges {
    /**
     * Anything planned later than now plus this window is dropped by add, along with anything
     * before the start of today.
     */
    private const val HORIZON = 36 * 3_600_000L // plan 36 hours ahead
    private val SELF_STARTED = listOf("timer", "halfway", "guard")
    private val PRIORITY = listOf("leave", "start", "bill", "meal", "transition", "pick", "routine", "checkin", "memory", "park")

    fun plan(store: MiseStore, now: Long = store.clock(), events: List<CalEvent> = emptyList()): List<Nudge> {
        val s = store.settings
        val horizon = now + HORIZON
        val out = mutableListOf<Nudge>()
        val today = Time.dayKey(now)
        val dayStart = Time.at(today, "00:00")
        // Nudges more than a minute in the past are dropped from the final list.
        val fireNotBefore = now - 60_000L
        fun add(kind: String, key: String, fireAt: Long, title: String, body: String, itemId: String?, tag: String?) {
            if (fireAt < dayStart || fireAt > horizon) return
            // The id carries fireAt, so one key can appear at several times. Every water prompt
            // for a day shares the key "water:$day" but still gets its own id.
            val id = "$kind:$key:$fireAt"
            out += Nudge(id, kind, fireAt, title, body, itemId, tag)
        }
        /** A meal falls inside the running (unpaused) session when it starts no earlier than
         *  15 min before the session and 30 min after it still leaves time before the timer ends. */
        fun mealInSession(s: Session?, runEnd: Long, mealAt: Long): Boolean {
            if (s == null || s.pausedAt != null) return false
            // Example: a session starts at 09:00 and runs to 10:00. A meal at 08:50 qualifies,
            // because it is no earlier than 08:45 and 09:20 is before 10:00. A meal at 09:40 does
            // not.
            return mealAt >= s.startedAt - 15 * 60_000.0 && mealAt + 30 * 60_000L < runEnd
        }
        val days = listOf(today, Time.addDays(today, 1))
        val todaysEvents = events.filter { !it.allDay && it.start in dayStart..horizon }
        val session = store.sessions.firstOrNull { !it.deleted && it.endedAt == null }
        // Pauses push the end back. For example, a 25 min plan started at 09:00 with 5 min paused
        // ends at 09:30. With no session this is 0.
        val runEnd = if (session != null) (session.startedAt + session.plannedMin * 60_000.0 + session.pausedMs).toLong() else 0L

        // Running timer: time's up, then re-asks 10 and 30 minutes past the end.
        if (session != null && session.pausedAt == null) {
            add("timer", session.id, runEnd, "Time's up: ${session.title}",
                "Done, more time, or switch? There's no wrong answer.", session.itemId, null)
            add("timer", "${session.id}:over10", runEnd + 10 * 60_000, "Still on \"${session.title}\"?",
                "If you stopped, tap and tell Mo when. If you're in the zone, carry on.", session.itemId, null)
            add("timer", "${session.id}:over30", runEnd + 30 * 60_000, "Last check: \"${session.title}\"",
                "Your timer's still running. If you've moved on, tap to save the real time.", session.itemId, null)
            // halfway check-in
            if (session.mode != "solo" && session.plannedMin >= 20) {
                // Pause time shifts the midpoint too. For example, 40 planned minutes with 4
                // paused fire 24 min after the start.
                val halfway = (session.startedAt + session.pausedMs + session.plannedMin * 60_000.0 / 2).toLong()
                add("halfway", session.id, halfway, "Halfway there",
                    "Still with you on \"${session.title}\". Keep going, or take the 2-minute version.",
                    session.itemId, null)
            }
            // a calendar event arrives while we're mid-session: the guard warns 15 min ahead, so
            // the first event whose warning is still to come gets it
            todaysEvents.firstOrNull { it.start - 15 * 60_000 >= fireNotBefore && it.start <= runEnd + 30 * 60_000 }?.let { ev ->
                add("guard", "${session.id}:${ev.uid}", ev.start - 15 * 60_000, "${ev.title} in 15 min",
                    "Wrap up in 5? Jot where you left off so it's easy to pick back up.", session.itemId, null)
            }
            // Walk prompt once the focus streak since the last walk reaches walkAfterMin,
            // rounded to the minute, and only before the last timer check.
            val care = Care.of(s)
            if (s.nudge("care", true) && care.walk) {
                // The walk is due once the focus streak reaches walkAfterMin, so it fires at now +
                // walkAfterMin − streak. For example, a 50 min setting with 30 min already focused
                // fires about 20 min from now.
                val d = now.toDouble()
                val walkAt = d + care.walkAfterMin * 60_000.0
                val focus = Care.focusStreakMs(store.sessions, d, care.lastWalk ?: 0.0)
                val walkFire = jsRound((walkAt - focus) / 60_000.0) * 60_000L
                // Walk times already past, or after the last timer check, are not planned.
                if (walkFire > now && walkFire < runEnd + 30 * 60_000) {
                    add("guard", "${session.id}:walk", walkFire, "Time for a walk?",
                        "That's " + jsRound(care.walkAfterMin) +
                            " minutes of focus. Five minutes on your feet, then back to it. " +
                            "Mo pauses the timer.",
                        session.itemId, null,
                    )
                }
            }
            // a meal that falls inside the running session gets a guard 30 min after it
            if (s.nudge("meals", true)) {
                for (m in Meals.mealsFor(s, today))
                    // Only today's meals are checked here. The daily loop skips these same meals
                    // so they are not nudged twice.
                    if (!m.ate && mealInSession(session, runEnd, m.at))
                        add("guard", "${session.id}:meal-${m.id}", m.at + 30 * 60_000L,
                            "Eaten yet?", "${m.name} was at ${Time.clock(m.at)} and you're still going. " +
                                "Pause for food? Your timer waits.",
                            session.itemId, null,
                        )
            }
        }
        // paused timer: one reminder an hour into the pause
        val pausedAt = session?.pausedAt
        if (session != null && pausedAt != null) {
            add("timer", "${session.id}:paused", (pausedAt + 3_600_000.0).toLong(), "Still paused: ${session.title}",
                "Resume, or stop it here. A pause stops itself after 4 hours.", session.itemId, null)
        }

        // Arrivals (calendar) and day transitions
        val travelMin = s.travelMin.toLong()
        for (ev in todaysEvents) {
            if (s.nudge("leave") && ev.location != null) {
                // Example: an event at 14:00 with 20 min travel reads "Leave by 13:40" and fires
                // at 13:35.
                val leaveAt = ev.start - travelMin * 60_000
                val leaveBy = ev.start - (travelMin + 5) * 60_000
                add("leave", ev.uid, leaveBy, "Leave by ${Time.clock(leaveAt)}",
                    "${ev.title} · ${ev.location} at ${Time.clock(ev.start)}. Shoes, keys, phone, wallet.",
                    null, "day")
            } else if (s.nudge("transitions")) {
                // Events without a location, or with leave nudges turned off, get a transition
                // instead.
                add("transition", ev.uid, ev.start - 10 * 60_000, "${ev.title} in 10 min",
                    "Find a stopping point now, so the switch is gentle.", null, "day")
            }
        }

        // A timed saved thing (startAt)
        if (s.nudge("starts")) {
            for (it in store.items) {
                val startAt = it.startAt ?: continue
                // The item the running timer is on already has timer nudges, so it gets no start
                // nudge.
                if (it.lane == "done" || it.lane == "letgo" || session?.itemId == it.id) continue
                val at = Time.parseIso(startAt)
                // A startAt that cannot be parsed is skipped rather than planned at a bad time.
                if (at.isNaN()) continue
                val next = it.steps.firstOrNull { step -> !step.done }?.title
                add("start", it.id, at.toLong(), "Time to start: ${it.title}",
                    next?.let { n -> "First step: $n" } ?: "Just open it. The first two minutes are the whole job.",
                    it.id, null)
            }
        }

        // Suggest one waiting item, morning and afternoon, when no timer is running
        if (s.nudge("pick", true)) {
            val next = store.items
                .filter { Time.availableToday(it, today) }
                .sortedWith(compareBy({ if (it.lane == "now") -1 else 0 }, { it.sort }))
                .firstOrNull()
            if (next != null) {
                val first = next.steps.firstOrNull { !it.done }?.title
                for (day in days) {
                    for ((label, atRaw) in listOf(
                        "am" to (Time.at(day, s.wake) + 3 * 3_600_000),
                        "pm" to Time.at(day, "15:00"))) {
                        if (!Care.awake(s, atRaw)) continue
                        // A slot that falls inside the running session is skipped.
                        if (session != null && session.pausedAt == null && atRaw < runEnd) continue
                        // back off when a session started within the 150 min before
                        if (store.sessions.any { !it.deleted && it.startedAt <= atRaw && it.startedAt > atRaw - 9_000_000.0 }) continue
                        add("pick", "$day:$label", atRaw, "Pick one tiny thing?",
                            first?.let { "“${next.title}” is waiting. Just do this: $it" }
                                ?: "“${next.title}” is waiting. Two minutes is enough to start.",
                            next.id, null)
                    }
                }
            }
        }

        // Daily: check-in, park, routines, bills, memories, meals
        for (day in days) {
            val wallNoon = Time.at(day, "12:00")
            // The weekday is read at noon rather than at the day boundary.
            val weekday = Time.weekday(wallNoon)

            // This fires only if no check-in is recorded for that day, 30 min after wake.
            if (s.nudge("checkin") && store.checkinFor(day) == null)
                add("checkin", day, Time.at(day, s.wake) + 30 * 60_000, "Morning launch",
                    "How's your energy? Two taps, and Mo shapes today around it.", null, "checkin")

            if (s.nudge("park")) {
                var parkAt = Time.at(day, s.sleep)
                // A sleep time earlier than wake means after midnight, so it moves to the next
                // day. For example, sleep 01:00 with wake 07:00 gives 23:30.
                parkAt += (if (Time.hm(s.sleep) < Time.hm(s.wake)) 24 * 3_600_000 else 0) - 90 * 60_000
                if (parkAt < Time.at(day, "18:00")) parkAt = Time.at(day, "18:00")
                // pull back before the quiet window, but not before 18:00
                if (Time.inWindow(Time.minutesOfDay(parkAt), s.quietStart, s.quietEnd))
                    // Example: with quiet hours from 22:00, a park time of 22:30 becomes 21:45. It
                    // never goes earlier than 18:00.
                    parkAt = maxOf(Time.at(day, "18:00"), minOf(parkAt, Time.at(day, s.quietStart) - 15 * 60_000))
                add("park", day, parkAt, "Park the day",
                    "Pick tomorrow's first step, so morning-you can just start.", null, "park")
            }

            if (s.nudge("routines"))
                for (r in store.routines) {
                    val at = r.at ?: continue
                    if (!r.days.contains(weekday)) continue
                    val fire = Time.at(day, at)
                    val stepCount = r.steps.size
                    val estMin = r.steps.sumOf { it.min }
                    add("routine", "${r.id}:$day", fire, r.name,
                        "$stepCount steps · about $estMin min. Tap to start step one.", null, "routine:${r.id}")
                }

            if (s.nudge("bills"))
                for (o in store.obligations) {
                    val cur = Money.format(o.amountMinor, o.currency)
                    // The leading space is added only when there is an amount to show.
                    val curText = if (cur.isEmpty()) "" else " $cur"
                    // Day-before warning, for autopay bills too.
                    if (o.nextDue == Time.addDays(day, 1))
                        add("bill", "${o.id}:${o.nextDue}:pre", Time.at(day, "10:00"),
                            "Due tomorrow: ${o.name}$curText",
                            if (o.autopay) "On autopay. Worth a quick look at the balance." else
                                "Two minutes now saves a late fee. Tap for the pay link.",
                            null, "saved:admin")
                    if (o.nextDue != day) continue
                    // Autopay bills get no day-of nudge.
                    if (o.autopay) continue
                    add("bill", "${o.id}:${o.nextDue}:day", Time.at(day, "10:00"),
                        "Due today: ${o.name}$curText",
                        "Pay it, then tap Done in Mo. That's it.", null, "saved:admin")
                }

            if (s.nudge("memories"))
                for (m in store.memories) {
                    if (m.remindOn != day) continue
                    add("memory", m.id, Time.at(day, "10:00"), "Remember: ${m.subject}", m.detail, null, "saved:memory")
                }

            if (s.nudge("meals", true)) {
                // meals already eaten, or covered by the running session's guard, are skipped
                for (m in Meals.mealsFor(s, day)) {
                    if (m.ate) continue
                    // Meals covered by the running session get the guard instead of this nudge.
                    if (mealInSession(session, runEnd, m.at)) continue
                    add("meal", "${m.id}:$day", m.at, "${m.name} time",
                        "Step away and eat something. Tap \"I ate\" in Mo and it won't ask again.",
                        null, null,
                    )
                }
            }

            // hydration: a gentle sip every N hours while awake; "had some" advances the clock.
            val care = Care.of(s)
            if (s.nudge("care", true) && care.water) {
                val wakeAt = Time.at(day, s.wake)
                // The interval never drops below 15 min. For example, 2 hours gives 7_200_000.
                val every = (care.waterEveryHours * 3_600_000).toLong().coerceAtLeast(15 * 60_000L)
                // only a sip taken this day after waking moves the first prompt
                var at = (care.lastWater?.toLong()?.takeIf { it > wakeAt && Time.dayKey(it) == day } ?: wakeAt) + every
                var caught = 0
                // There are at most 12 steps within 20 hours of wake. Steps while asleep are
                // skipped but still counted.
                while (caught < 12 && at < wakeAt + 20 * 3_600_000L) {
                    if (Care.awake(s, at))
                        add("care", "water:$day", at, "Sip of water?",
                            "A few gulps now. Tap \"Had some\" in Mo and the next one waits.",
                            null, null)
                    at += every
                    caught++
                }
            }
        }

        // Self-started nudges always stay; quiet hours drop everything else except leave times.
        // Per day, the rest is ranked by priority and cut to the nudge budget; care nudges are
        // kept outside the budget.
        val self = out.filter { it.kind in SELF_STARTED }.toMutableList()
        val others = out.filterNot { it.kind in SELF_STARTED }
        val kept = others.filter { n ->
            n.kind == "leave" || !Time.inWindow(Time.minutesOfDay(n.fireAt), s.quietStart, s.quietEnd)
        }
        for (day in days) {
            val pool = kept.filter { Time.dayKey(it.fireAt) == day }
                .sortedWith(compareBy({ PRIORITY.indexOf(it.kind) }, { it.fireAt }))
            self += pool.filterNot { n -> n.kind == "care" }
                .take(maxOf(0, s.nudgeBudget.toInt()))
            self += pool.filter { n -> n.kind == "care" }
        }
        val fired = self
            .filter { it.fireAt > fireNotBefore }
            .sortedBy { it.fireAt }
        // At most 40 nudges are returned, earliest first.
        return fired.take(40)
    }
}
