/*
 * Keeps one JSON document of items in lanes, focus sessions, obligations, routines, memories,
 * check-ins and settings, and offers typed reads and mutating operations over it. Every write ends
 * in commit, which replaces the whole document, writes its text to storage and calls each
 * subscribed listener, so one user action that patches several records persists and notifies
 * several times. Reads rebuild wrapper objects from the current document on each access. Lane
 * moves, step changes and the focus timer are linked: promoting or finishing an item can end the
 * running session and demote the current now item, and ticking off the last step completes the
 * item. After loading and after each accepted remote merge, rollover returns parked items, marks
 * stale plans as drifted, stops long-running sessions and advances overdue autopay obligations.
 */
package com.zenvolix.app.data

import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Local store and domain API over the Mise JSON document
 * (items/sessions/settings/obligations/routines/memories/checkins).
 * Remote docs are folded in with [Merge]. UI reads via [subscribe];
 * mutations commit a new [data], persist it and notify.
 *
 * [clock] is injectable. Listeners fire on whatever thread mutates.
 * [storage] may be null, in which case nothing is persisted.
 */
class MiseStore(
    private val storage: DocStorage?,
    val clock: () -> Long = { System.currentTimeMillis() },
) {
    // The whole document. It is assigned only in init and in commit, and is swapped for a new
    // object rather than edited.
    var data: JsonObject = emptyData()
        private set

    // True while a remote doc is being applied.
    @Volatile
    var applyingRemote = false

    // Iteration works on a snapshot, so a listener may unsubscribe while listeners are being
    // called without breaking the loop.
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    // Order matters: rollover and settleSteps read items, so the document must be loaded first.
    // Their fixes commit, which also persists and notifies during construction.
    init {
        data = load()
        rollover()
        items.forEach { settleSteps(it.id) }
    }

    // --- persistence ---

    private fun load(): JsonObject {
        // A null storage, a failing read or an unparsable text all yield null, and the store
        // starts from the empty document.
        val raw = runCatching { storage?.read() }.getOrNull()
        val parsed = raw?.let { parseObject(it) }
        // Merging into the empty document gives a loaded file the same shape as a fresh one.
        return if (parsed != null) Merge.merge(emptyData(), parsed, clock()) else emptyData()
    }

    private fun persist() {
        // Write failures are swallowed; the in-memory document is already updated and listeners
        // are still called.
        runCatching { storage?.write(data.toString()) }
    }

    /** Subscribe to changes; the returned function unsubscribes. */
    fun subscribe(l: () -> Unit): () -> Unit {
        listeners.add(l)
        // Calling the returned function more than once does nothing further, because remove just
        // returns false.
        return { listeners.remove(l) }
    }

    // Listeners run on the caller's thread while the store's lock is held.
    @Synchronized
    private fun commit(next: JsonObject) {
        data = next
        persist()
        listeners.forEach { it() }
    }

    // --- sync integration ---

    /**
     * Merge a remote doc in. A no-op when the merge changes neither the
     * fingerprint nor `settings`.
     */
    fun applyRemote(remote: JsonObject) {
        // This is the same lock that @Synchronized commit uses; it is reentrant, so the commits
        // below nest inside it.
        synchronized(this) {
            val merged = Merge.merge(data, remote, clock())
            // Settings are compared on their own as well, so a remote change that alters settings
            // but leaves the fingerprint equal is still applied.
            if (Merge.fingerprint(merged) == Merge.fingerprint(data) &&
                merged["settings"] == data["settings"]
            ) return
            // The flag stays set through the follow-up commits from tidy, rollover and
            // settleSteps; finally clears it even if one of them throws.
            applyingRemote = true
            try {
                commit(merged)
                // A merge of two devices can leave several open sessions or several now items;
                // tidy reduces both to one.
                tidy()
                rollover()
                items.forEach { settleSteps(it.id) }
            } finally {
                applyingRemote = false
            }
        }
    }

    /** Import path: take the incoming doc wholesale (CRDT-merged with
     * empty so tombstones/shape get normalized). */
    fun replaceAll(d: JsonObject) {
        // Unlike applyRemote, no tidy, rollover or step settling runs afterwards.
        commit(Merge.merge(emptyData(), d, clock()))
    }

    fun clearLocal() {
        // A failing clear is ignored; commit then writes the empty document back through persist.
        runCatching { storage?.clear() }
        commit(emptyData())
    }

    // --- collections ---

    private fun list(coll: String): List<JsonObject> = data.objects(coll)

    // Replaces the first record with the same id in place, keeping its position, or appends it
    // when none matches. Each call is a full commit.
    private fun upsert(coll: String, rec: JsonObject) {
        val arr = list(coll)
        val id = rec.str("id")
        val i = arr.indexOfFirst { it.str("id") == id }
        val next = if (i >= 0) arr.toMutableList().also { it[i] = rec } else arr + rec
        commit(data.with(coll to JsonArray(next)))
    }

    // A missing id is silently ignored. Deleted records are still found here, because list does
    // not filter them.
    private fun patch(coll: String, id: String, p: Map<String, Any?>) {
        val cur = list(coll).find { it.str("id") == id } ?: return
        upsert(coll, cur.with(p).with("updatedAt" to clock()))
    }

    // Bumps updatedAt by one instead of stamping the clock, so a record at 1000 becomes 1001, and
    // one without updatedAt gets 1.
    private fun patchQuiet(coll: String, id: String, p: Map<String, Any?>) {
        val cur = list(coll).find { it.str("id") == id } ?: return
        upsert(coll, cur.with(p).with("updatedAt" to (cur.num("updatedAt") ?: 0.0) + 1))
    }

    // Deletion is soft: the record stays with deleted set. Removing the running item first ends
    // its session as switched.
    private fun remove(coll: String, id: String) {
        if (coll == "items" && running?.itemId == id) endSession("switched")
        patch(coll, id, mapOf("deleted" to true))
    }

    /** Ends all but the first open session and keeps a single item in the now lane. */
    private fun tidy() {
        // sessionsOpen is newest first, so the most recently started session survives. Each other
        // one ends at the earlier of now and its pause start or planned end; started at 0 with 25
        // planned minutes and no pause, at 40 minutes it ends at 1,500,000 ms with 25 worked
        // minutes.
        val open = sessionsOpen()
        val now = clock().toDouble()
        for (s in open.drop(1)) {
            val pausedAt = s.pausedAt
            val endedAt = minOf(now, pausedAt ?: plannedEnd(s))
            // An open pause counts as paused time only up to the chosen end.
            val paused = s.pausedMs + if (pausedAt != null && pausedAt < endedAt) endedAt - pausedAt else 0.0
            patchQuiet("sessions", s.id, mapOf(
                "endedAt" to endedAt,
                "workedMin" to maxOf(1L, jsRound((endedAt - s.startedAt - paused) / 60000.0)),
                "outcome" to "switched",
                "pausedAt" to null,
                "autoStopped" to clock(),
            ))
        }
        val nowLane = lane("now")
        // The item of the surviving session stays in now if it is there; otherwise the first now
        // item by sort.
        val keep = if (open.isNotEmpty()) {
            nowLane.find { it.id == open[0].itemId } ?: nowLane.firstOrNull()
        } else nowLane.firstOrNull()
        // One below the smallest next sort and never above -1: next sorts 3 and 5 give -1, a sort
        // of -4 gives -5. All demoted items share this value.
        val top = minOf(0.0, lane("next").minOfOrNull { it.sort } ?: 0.0) - 1
        for (c in nowLane) {
            if (c.id != keep?.id) patchQuiet("items", c.id, mapOf("lane" to "next", "sort" to top))
        }
    }

    // --- reads ---

    val items: List<Item> get() = data.objects("items").map { Item(it) }.filter { !it.deleted }
    // Unlike the other reads, deleted sessions are included; callers filter them.
    val sessions: List<Session> get() = data.objects("sessions").map { Session(it) }
    // Ascending sort, so a smaller sort value means higher in the lane.
    fun lane(l: String): List<Item> = items.filter { it.lane == l }.sortedBy { it.sort }

    fun item(id: String): Item? =
        data.objects("items").map { Item(it) }.find { it.id == id && !it.deleted }

    val nowItem: Item? get() = lane("now").firstOrNull()

    // Open means not deleted and without endedAt, newest start first.
    private fun sessionsOpen(): List<Session> =
        sessions.filter { !it.deleted && it.endedAt == null }.sortedByDescending { it.startedAt }

    // The most recently started open session.
    val running: Session? get() = sessionsOpen().firstOrNull()
    val settings: Settings get() = Settings(data.obj("settings") ?: DEFAULT_SETTINGS)

    val obligations: List<Obligation>
        get() = data.objects("obligations").map { Obligation(it) }.filter { !it.deleted }
            .sortedBy { it.nextDue }
    val routines: List<Routine>
        get() = data.objects("routines").map { Routine(it) }.filter { !it.deleted }
    val memories: List<Memory>
        get() = data.objects("memories").map { Memory(it) }.filter { !it.deleted }.sortedByDescending { it.createdAt }

    // Check-ins use the day string as id, so each day has at most one.
    fun checkinFor(day: String = today()): JsonObject? =
        data.objects("checkins").find { it.str("id") == day && it.bool("deleted") != true }
    // Counts non-deleted memories without building Memory wrappers.
    val memoryCount: Int get() = data.objects("memories").count { it.bool("deleted") != true }
    fun today(): String = Time.dayKey(clock())

    // --- memories ---

    fun addMemory(kind: String, subject: String, detail: String, remindOn: String? = null): JsonObject {
        // createdAt and updatedAt come from one clock read.
        val now = clock()
        val rec = jsonObjectOf(
            "id" to Time.uid(), "updatedAt" to now, "createdAt" to now,
            "kind" to kind, "subject" to subject.trim().take(120),
            "detail" to detail.trim().take(500), "remindOn" to remindOn,
        )
        upsert("memories", rec)
        return rec
    }

    fun patchMemory(id: String, p: Map<String, Any?>) = patch("memories", id, p)
    fun deleteMemory(id: String) = remove("memories", id)

    // --- obligations ---

    fun addObligation(
        kind: String, name: String, amountMinor: Long?, currency: String,
        cadence: String, nextDue: String, autopay: Boolean, payUrl: String?,
    ): JsonObject {
        // amountMinor and payUrl may be null and are stored as given.
        val rec = jsonObjectOf(
            "kind" to kind, "name" to name, "amountMinor" to amountMinor,
            "currency" to currency, "cadence" to cadence, "nextDue" to nextDue,
            "autopay" to autopay, "payUrl" to payUrl,
            "id" to Time.uid(), "updatedAt" to clock(),
        )
        upsert("obligations", rec)
        return rec
    }

    fun patchObligation(id: String, p: Map<String, Any?>) = patch("obligations", id, p)
    fun deleteObligation(id: String) = remove("obligations", id)

    fun markObligationDone(id: String) {
        // The lookup includes deleted records. A one-off obligation is done for good, so it is
        // soft-deleted instead of rescheduled.
        val o = data.objects("obligations").map { Obligation(it) }.find { it.id == id } ?: return
        if (o.cadence == "once") {
            patch("obligations", id, mapOf("lastDoneAt" to clock(), "deleted" to true))
            return
        }
        // Day of month kept across month-end clamps.
        val dueDay = o.dueDay ?: (o.nextDue.drop(8).toIntOrNull() ?: 1)
        val today = today()
        // Always steps at least once from the stored due date, then keeps stepping until it is not
        // before today. Comparisons are on strings, so they order correctly only when both sides
        // use the same zero-padded year-month-day form.
        var next = nextDueAfter(o.nextDue, o.cadence, dueDay)
        // A cadence that nextDueAfter doesn't step leaves the day as it is, and the loop ends there.
        while (next < today) next = nextDueAfter(next, o.cadence, dueDay).takeIf { it != next } ?: break
        patch("obligations", id, mapOf("lastDoneAt" to clock(), "nextDue" to next, "dueDay" to dueDay))
    }

    // --- routines ---

    fun saveRoutine(
        id: String?, name: String, at: String?, days: List<Int>,
        steps: List<Triple<String, String, Int>>, // (id, title, min)
    ): JsonObject {
        // An id that is given but not found yields a new record under that id; for an existing
        // record, fields not set below are kept.
        val cur = if (id != null) data.objects("routines").find { it.str("id") == id } else null
        val rec = (cur ?: JsonObject(emptyMap())).with(
            "id" to (id ?: Time.uid()),
            "updatedAt" to clock(),
            "name" to name,
            "at" to at,
            "days" to days.sorted(),
            "steps" to steps.map { mapOf("id" to it.first, "title" to it.second, "min" to it.third) },
        )
        upsert("routines", rec)
        return rec
    }

    fun deleteRoutine(id: String) = remove("routines", id)

    // --- items ---

    fun addItems(list: List<NewItem>): List<Item> {
        // One clock read for the whole batch, so all new items share updatedAt and createdAt.
        val now = clock()
        val today = today()
        val stamped = list.mapIndexed { i, it ->
            val lane = it.lane ?: "later"
            val total = stepTotal(it.steps)
            // With step minutes the estimate is at least their total: steps 10 and 15 with estMin
            // 20 give 25, with estMin 40 keep 40.
            val estMin = if (total > 0) maxOf(total, it.estMin ?: 0.0) else it.estMin
            jsonObjectOf(
                "id" to Time.uid(), "updatedAt" to now,
                "title" to it.title.trim().take(300),
                "kind" to (it.kind ?: "task"),
                "lane" to lane, "area" to it.area, "energy" to it.energy,
                "estMin" to estMin, "dueOn" to it.dueOn, "startAt" to it.startAt,
                "notes" to it.notes, "source" to (it.source ?: "text"),
                "steps" to it.steps, "ifThen" to it.ifThen,
                "plannedFor" to if (lane == "now" || lane == "next") today else null,
                "sort" to if (lane == "later" || lane == "someday") {
                    (-(now + list.size - i)).toDouble()
                } else (now + i).toDouble(),
                "createdAt" to now,
            )
        }
        // Items already in now are moved to next before the new ones are added.
        if (stamped.any { it.str("lane") == "now" }) demoteNow()
        commit(data.with("items" to JsonArray(data.objects("items") + stamped)))
        return stamped.map { Item(it) }
    }

    fun patchItem(id: String, patchIn: Map<String, Any?>) {
        var p = patchIn
        val item = item(id)
        // Steps may arrive as JsonObject or Step; anything else is dropped.
        val steps = (patchIn["steps"] as? List<*>)
            ?.mapNotNull { (it as? JsonObject) ?: (it as? Step)?.o } // Step→JsonObject
        if (steps != null && !patchIn.containsKey("estMin")) {
            val total = stepTotal(steps)
            if (total > 0) {
                val prior = item?.estMin ?: 0.0
                val priorTotal = stepTotal(item?.steps?.map { it.o })
                // An old estimate survives only when it differed from the old step total, meaning
                // it was set by hand. Old steps 10+10 with estMin 20 and new steps totalling 30
                // give 30; with estMin 45 they give 45.
                val explicit = if (prior != 0.0 && prior != priorTotal) prior else 0.0
                p = patchIn + ("estMin" to maxOf(1.0, maxOf(total, explicit)))
            }
        }
        patch("items", id, p)
        // New steps that are all done complete the item here.
        if (p.containsKey("steps")) settleSteps(id)
        val sa = p["startAt"] as? String
        // Only a non-empty startAt in this patch can move the item.
        if (sa.isNullOrEmpty()) return
        val after = item(id) ?: return
        val start = Time.startDayOf(sa) ?: return
        // A waiting item whose start day has come moves to next; a now or drifted item whose start
        // is in the future is also sent back to next.
        if (after.lane in WAITING && start <= today()) moveTo(id, "next")
        else if ((after.lane == "now" || after.lane == "drifted") && start > today()) moveTo(id, "next")
    }

    /** Completes an item once every one of its steps is done. */
    private fun settleSteps(id: String) {
        // Items without steps are never completed here, and finished items are skipped so
        // completion does not repeat.
        val item = item(id) ?: return
        val steps = item.steps
        if (steps.isEmpty() || steps.any { !it.done }) return
        if (item.lane == "done" || item.lane == "letgo") return
        complete(id)
    }

    fun deleteItem(id: String) = remove("items", id)

    // Each item is patched separately, one commit per item; except spares the item being promoted.
    private fun demoteNow(except: String? = null) {
        val top = minOf(0.0, lane("next").minOfOrNull { it.sort } ?: 0.0) - 1
        lane("now").filter { it.id != except }.forEach {
            patch("items", it.id, mapOf("lane" to "next", "sort" to top))
        }
    }

    // Steps run in order: end the session if needed, demote other now items, pick a sort, then one
    // patch with all field changes.
    fun moveTo(id: String, lane: String, top: Boolean = false) {
        val today = today()
        val ts = clock()
        val run = running
        // The session ends when another item is promoted to now or when the running item leaves
        // now; it is recorded as done only when that item moves to done.
        if (run != null && ((lane == "now" && run.itemId != id) ||
                (lane != "now" && run.itemId == id))
        ) {
            endSession(if (lane == "done" && run.itemId == id) "done" else "switched")
        }
        if (lane == "now") demoteNow(id)
        val others = this.lane(lane).filter { it.id != id }
        // Going to now or to the top takes one below the smallest other sort, at most -1;
        // otherwise one above the largest, at least 1. Next sorts 1 and 2 give 3, an empty lane
        // gives 1.
        val sort = if (top || lane == "now") {
            minOf(0.0, others.minOfOrNull { it.sort } ?: 0.0) - 1
        } else {
            maxOf(0.0, others.maxOfOrNull { it.sort } ?: 0.0) + 1
        }
        val p = mutableMapOf<String, Any?>("lane" to lane, "sort" to sort)
        val item = item(id)
        val steps = item?.steps.orEmpty()
        // Reopening a finished item whose steps are all done clears their done flags, so
        // settleSteps does not complete it again at once.
        if (item != null && (item.lane == "done" || item.lane == "letgo") &&
            lane != "done" && lane != "letgo" &&
            steps.isNotEmpty() && steps.all { s -> s.done }
        ) {
            p["steps"] = steps.map { s -> s.o.with("done" to false) }
        }
        val sd = item?.startAt
        // Parking an item whose start day has passed drops startAt, so rollover does not pull it
        // straight back to next.
        if ((lane == "later" || lane == "someday" || lane == "letgo") &&
            sd != null && (Time.startDayOf(sd) ?: "") <= today
        ) p["startAt"] = null
        if (lane == "now" || lane == "next") {
            p["plannedFor"] = today
            p["driftedAt"] = null
        }
        // doneAt is set only for done or letgo and cleared on any other move.
        if (lane == "done" || lane == "letgo") p["doneAt"] = ts else p["doneAt"] = null
        patch("items", id, p)
    }

    // Listed ids come first in that order, unknown ids are skipped, and unlisted steps follow in
    // their old order. patchItem then recomputes estMin.
    fun setStepOrder(itemId: String, stepIds: List<String>) {
        val item = item(itemId) ?: return
        val steps = item.steps
        val byId = steps.associateBy { it.id }
        val ordered = stepIds.mapNotNull { byId[it] } + steps.filter { it.id !in stepIds }
        patchItem(itemId, mapOf("steps" to ordered.map { it.o }))
    }

    // Sort becomes the list index; only items whose sort differs are patched, each as its own
    // commit.
    fun setOrder(ids: List<String>) {
        ids.forEachIndexed { i, id ->
            if (item(id)?.sort != i.toDouble()) patch("items", id, mapOf("sort" to i))
        }
    }

    // Swaps sort with the neighbour dir positions away, doing nothing at either end. When both
    // share a sort, the neighbour gets item.sort - dir: both at 5 moving down (+1) leaves the item
    // at 5 and the neighbour at 4, ahead of it.
    fun reorder(id: String, dir: Int) {
        val item = item(id) ?: return
        val lane = lane(item.lane)
        val i = lane.indexOfFirst { it.id == id }
        val to = i + dir
        if (to < 0 || to >= lane.size) return
        val other = lane[to]
        patch("items", id, mapOf("sort" to other.sort))
        patch("items", other.id, mapOf("sort" to if (item.sort == other.sort) item.sort - dir else item.sort))
    }

    fun complete(id: String) {
        val run = running
        // Ending here records done before moveTo checks the running session.
        if (run != null && run.itemId == id) endSession("done")
        moveTo(id, "done")
    }

    fun setSteps(itemId: String, steps: List<Pair<String, Double>>, replaceStepId: String? = null) {
        val item = item(itemId) ?: return
        val fresh = steps.map { (t, m) ->
            jsonObjectOf("id" to Time.uid(), "title" to t, "min" to m, "done" to false)
        }
        val existing = item.steps.map { it.o }
        // With replaceStepId on an item with steps, the new steps are spliced in where that step
        // was, or appended if it is not found. Otherwise finished steps are kept and every open
        // step is replaced.
        val next = if (replaceStepId != null && item.hasSteps) {
            val i = existing.indexOfFirst { it.str("id") == replaceStepId }
            if (i >= 0) existing.subList(0, i) + fresh + existing.subList(i + 1, existing.size)
            else existing + fresh
        } else existing.filter { it.bool("done") == true } + fresh
        patchItem(itemId, mapOf("steps" to next))
    }

    fun toggleStep(itemId: String, stepId: String) {
        val item = item(itemId) ?: return
        if (!item.hasSteps) return
        val steps = item.steps
        // Captured before the toggle, to tell whether the timed step was ticked.
        val firstOpen = steps.find { !it.done }
        val next = steps.map { it.o }.map { s -> if (Step(s).id == stepId) s.with("done" to !Step(s).done) else s }
        // Plain patch, so estMin is not recomputed as it is in patchItem.
        patch("items", itemId, mapOf("steps" to next))
        // Ticking the last open step completes the item through settleSteps and skips the timer
        // handling.
        if (next.all { it.bool("done") == true }) {
            settleSteps(itemId)
            return
        }
        // Unticking a step of a finished item reopens it in next.
        if (item.lane == "done") moveTo(itemId, "next")
        // Ticking off the timed step restarts the timer on the next open step.
        val run = running
        // Only when the ticked step was the first open one and the session timed that step or no
        // step.
        if (run != null && run.itemId == itemId &&
            firstOpen?.id == stepId &&
            (run.stepId == null || run.stepId == stepId)
        ) {
            val step = next.find { it.bool("done") != true } ?: return
            val paused = run.pausedAt != null
            // startSession ends the current session as done and times the next open step.
            val s = startSession(itemId, stepMinutes(Step(step), item(itemId), run), run.mode, "done")
            // A paused timer stays paused: the new session is paused from its own start.
            if (paused) patch("sessions", s.id, mapOf("pausedAt" to s.startedAt))
        }
    }

    // --- day rollover ---

    fun rollover(today: String = this.today(), now: Long = this.clock()) {
        // Items whose start day is more than CATCH_UP_DAYS before today stay parked.
        val cutoff = Time.addDays(today, -CATCH_UP_DAYS)
        for (i in items) {
            val sd = i.startAt ?: continue
            val start = Time.startDayOf(sd) ?: continue
            if ((i.lane == "later" || i.lane == "someday") && start <= today && start >= cutoff) {
                moveTo(i.id, "next")
            } else if (i.lane == "drifted" && start == today) {
                moveTo(i.id, "next")
            }
        }
        val drift = items.filter {
            val planned = it.plannedFor
            val sd = it.startAt
            (it.lane == "now" || it.lane == "next") && planned != null &&
                planned < today && !(sd != null && (Time.startDayOf(sd) ?: "") >= today)
        }
        drift.forEach { patchQuiet("items", it.id, mapOf("lane" to "drifted", "driftedAt" to now)) }
        val run = running
        // A session left running for more than 12 hours is stopped.
        if (run != null && now - run.startedAt > 4.32e7) {
            // The stopped session ends at its pause start or planned end, not at now, so idle
            // hours are not counted as worked.
            val endedAt = run.pausedAt ?: plannedEnd(run)
            val paused = run.pausedMs
            patchQuiet("sessions", run.id, mapOf(
                "endedAt" to endedAt,
                "workedMin" to maxOf(1L, jsRound((endedAt - run.startedAt - paused) / 60000.0)),
                "outcome" to "partial", "pausedAt" to null, "autoStopped" to now,
            ))
        }
        for (b in obligations) {
            var next = b.nextDue
            // Only recurring autopay obligations already overdue are advanced; they are
            // rescheduled without setting lastDoneAt.
            if (next.isEmpty() || b.cadence == "once" || !b.autopay || next >= today) continue
            val dueDay = b.dueDay ?: (next.drop(8).toIntOrNull() ?: 1)
            while (next < today) next = nextDueAfter(next, b.cadence, dueDay).takeIf { it != next } ?: break
            patchQuiet("obligations", b.id, mapOf("nextDue" to next, "dueDay" to dueDay))
        }
    }

    // --- sessions (focus timer) ---

    fun startSession(itemId: String, plannedMin: Double, mode: String = "solo", prevOutcome: String? = null): Session {
        val item = item(itemId)
        val run = running
        if (run != null) endSession(prevOutcome ?: if (run.itemId == itemId) "partial" else "switched")
        if (item != null && item.lane != "now") moveTo(itemId, "now")
        val step = item?.steps?.firstOrNull { s -> !s.done }
        // Rounded with jsRound and floored at 1, so 0.4 planned minutes become 1.
        val planned = maxOf(1L, jsRound(plannedMin))
        val now = clock()
        // firstMin keeps the initial plan while plannedMin may later be changed; estMin is the
        // first open step's minutes, else the item's estimate.
        val s = jsonObjectOf(
            "id" to Time.uid(), "updatedAt" to now,
            "itemId" to itemId, "title" to (item?.title ?: "Focus"),
            "area" to item?.area, "mode" to mode,
            "plannedMin" to planned, "firstMin" to planned,
            "estMin" to (if (step != null) step.min else item?.estMin),
            "startedAt" to now,
            "stepId" to step?.id, "stepTitle" to step?.title,
        )
        upsert("sessions", s)
        return Session(s)
    }

    // The first open step of the running item, or null when the session already points at it.
    fun stepToMoveTo(): Step? {
        val run = running ?: return null
        val step = item(run.itemId)?.steps?.find { !it.done } ?: return null
        return if (run.stepId == step.id) null else step
    }

    /** Restarts the timer on the next open step with that step's own estimate. */
    fun moveTimerToStep() {
        val run = running ?: return
        val next = stepToMoveTo() ?: return
        startSession(run.itemId,
            stepMinutes(next, item(run.itemId), run), run.mode, "done")
    }

    // The step's minutes, else the item estimate, capped at 180 (a 240-minute step times 180);
    // with neither, the previous plan is reused.
    private fun stepMinutes(step: Step, item: Item?, prev: Session): Double =
        (step.min ?: item?.estMin)
            ?.let { minOf(it, 180.0) }
            ?: prev.plannedMin

    /** Keeps the running timer but points it at the next open step. */
    fun keepTimerForStep() {
        // startedAt and plannedMin are kept; only the step fields change.
        val run = running ?: return
        val next = stepToMoveTo() ?: return
        patch("sessions", run.id, mapOf(
            "stepId" to next.id,
            "stepTitle" to next.title,
            "estMin" to next.min,
        ))
    }

    fun pauseSession() {
        val run = running ?: return
        // Pausing twice is ignored, so pauses counts distinct pauses.
        if (run.pausedAt != null) return
        patch("sessions", run.id, mapOf(
            "pausedAt" to clock(), "pauses" to run.pauses + 1,
        ))
    }

    fun resumeSession() {
        val run = running ?: return
        val pausedAt = run.pausedAt ?: return
        patch("sessions", run.id, mapOf(
            "pausedMs" to run.pausedMs + (clock().toDouble() - pausedAt),
            "pausedAt" to null,
        ))
    }

    fun setSessionLeft(minutes: Double) {
        val run = running ?: return
        val now = clock().toDouble()
        val pausedAt = run.pausedAt
        // A pause still open counts as paused up to now.
        val paused = run.pausedMs + if (pausedAt != null) now - pausedAt else 0.0
        patch("sessions", run.id, mapOf(
            "plannedMin" to maxOf(1.0, (now + minutes * 60000 - run.startedAt - paused) / 60000.0),
        ))
    }

    fun extendSession(minutes: Double) {
        val run = running ?: return
        // No floor is applied, so a negative value shortens the plan.
        patch("sessions", run.id, mapOf("plannedMin" to run.plannedMin + minutes))
    }

    fun setSessionMode(mode: String) {
        val run = running ?: return
        patch("sessions", run.id, mapOf("mode" to mode))
    }

    fun endSession(outcome: String) {
        val run = running ?: return
        val now = clock().toDouble()
        val pausedAt = run.pausedAt
        // An open pause counts as paused up to now, so it is not worked time.
        val paused = run.pausedMs + if (pausedAt != null) now - pausedAt else 0.0
        // workedMin is stamped when the session stops.
        patch("sessions", run.id, mapOf(
            "endedAt" to clock(),
            "workedMin" to maxOf(1L, jsRound((now - run.startedAt - paused) / 60000.0)),
            "outcome" to outcome, "pausedAt" to null,
        ))
    }

    // Ends any session by id, not just the running one.
    fun setSessionEnd(
        id: String, endAt: Double, outcome: String,
        adjusted: Boolean? = null, autoStopped: Long? = null,
    ) {
        val s = sessions.find { it.id == id } ?: return
        // The end is at least one minute after the start.
        val endedAt = maxOf(s.startedAt + 60000, endAt)
        val pausedAt = s.pausedAt
        // A pause begun before the end counts up to that end; one after it is ignored.
        val paused = s.pausedMs + if (pausedAt != null && pausedAt < endedAt) endedAt - pausedAt else 0.0
        val p = mutableMapOf<String, Any?>(
            "endedAt" to endedAt,
            "workedMin" to maxOf(1L, jsRound((endedAt - s.startedAt - paused) / 60000.0)),
            "outcome" to outcome, "pausedAt" to null,
        )
        if (adjusted != null) p["adjusted"] = adjusted
        if (autoStopped != null) p["autoStopped"] = autoStopped
        patch("sessions", id, p)
    }

    // Captures the fields moveTo and patchItem change, so restoreItem can put them back; estMin
    // and steps are taken raw.
    fun snapshot(id: String): ItemSnapshot? {
        val item = item(id) ?: return null
        return ItemSnapshot(mapOf(
            "lane" to item.lane, "sort" to item.sort, "plannedFor" to item.plannedFor,
            "startAt" to item.startAt, "driftedAt" to item.driftedAt, "doneAt" to item.doneAt,
            "estMin" to item.o["estMin"], "steps" to item.o["steps"],
        ))
    }

    fun restoreItem(id: String, before: ItemSnapshot) {
        // Other now items are demoted first so the restored item does not share the now lane.
        if (before.fields["lane"] == "now") demoteNow(id)
        patch("items", id, before.fields)
    }

    fun undoComplete(id: String, lane: String, sort: Double, plannedFor: String?) {
        if (lane == "now") demoteNow(id)
        // Clears doneAt so the item no longer counts as finished.
        patch("items", id, mapOf("lane" to lane, "sort" to sort, "plannedFor" to plannedFor, "doneAt" to null))
    }

    // --- check-in · settings ---

    fun checkin(energy: Int, mood: Int, medsAt: String? = null, day: String = today()) {
        // The id is the day, so a second check-in that day replaces the first as a whole.
        upsert("checkins", jsonObjectOf(
            "id" to day, "day" to day, "energy" to energy, "mood" to mood,
            "medsAt" to medsAt, "updatedAt" to clock(),
        ))
    }

    fun setSettings(p: Map<String, Any?>) {
        val now = clock()
        val s = data.obj("settings") ?: DEFAULT_SETTINGS
        val stamps = s.obj("stamps") ?: JsonObject(emptyMap())
        // Each key in the patch gets its own timestamp in stamps: setting one key only refreshes
        // that key's stamp.
        val stamped = stamps.with(p.keys.associateWith { now })
        commit(data.with("settings" to s.with(p).with("stamps" to stamped, "updatedAt" to now)))
    }

    companion object {
        const val CATCH_UP_DAYS = 7 // a later-parked task comes back within a week
        const val CONTINUE_DAYS = 7      // parked remainder stays continuable this long
        /**
         * Lanes from which patchItem returns an item once its start day arrives.
         */
        val WAITING = listOf("later", "drifted", "someday")

        /**
         * Steps without minutes count as 0, and a null list totals 0.
         */
        fun stepTotal(steps: List<JsonObject>?): Double =
            steps?.sumOf { it.num("min") ?: 0.0 } ?: 0.0

        /**
         * Ignores an ongoing pause, unlike sessionEnd: start 0, 25 planned minutes and 120000 ms
         * paused end at 1,620,000.
         */
        fun plannedEnd(s: Session): Double = s.startedAt + s.plannedMin * 60000 + s.pausedMs

        /** Projected end of a session, counting an ongoing pause up to [now]. */
        fun sessionEnd(s: Session, now: Double): Double {
            val pausedAt = s.pausedAt
            return s.startedAt + s.plannedMin * 60000 + s.pausedMs +
                if (pausedAt != null) now - pausedAt else 0.0
        }

        /** Next due date for a recurring obligation. dueDay pins the
         * clamped day-of-month so 31st still means month-end, not ratchet. */
        fun nextDueAfter(day: String, cadence: String, dueDay: Int? = null): String {
            // Unparsable date parts become 1.
            val parts = day.split("-").map { it.toIntOrNull() ?: 1 }
            val months = when (cadence) {
                "quarterly" -> 3; "yearly" -> 12; "monthly" -> 1; else -> 0
            }
            // An unknown cadence returns the day unchanged, which is what the loops in
            // markObligationDone and rollover stop on.
            if (months == 0) return day
            // Stepping from the 1st avoids month-end overflow; the day is then clamped, so due day
            // 31 in a 30-day month gives the 30th.
            val d = LocalDate.of(parts[0], parts[1], 1).plusMonths(months.toLong())
            return d.withDayOfMonth(minOf(dueDay ?: parts[2], d.lengthOfMonth())).toString()
        }

        /**
         * Remaining minutes: the larger of the open steps' total and the estimate minus finished
         * steps. 10 done and 20 open with estimate 40 give 30; zero gives null, and without step
         * minutes the estimate is returned.
         */
        fun taskMinutes(i: Item): Double? {
            val steps = i.steps.map { it.o }
            if (stepTotal(steps) > 0) {
                val left = stepTotal(steps.filter { it.bool("done") != true })
                val done = stepTotal(steps.filter { it.bool("done") == true })
                val m = maxOf(left, (i.estMin ?: 0.0) - done)
                return if (m != 0.0) m else null
            }
            return i.estMin
        }

        fun minutesLeftToContinue(
            sessions: List<Session>, itemId: String, stepId: String?, today: String,
        ): Double? {
            val cutoff = Time.addDays(today, -CONTINUE_DAYS)
            // The most recently ended session of the item within CONTINUE_DAYS.
            val mine = sessions.filter {
                val ended = it.endedAt
                !it.deleted && it.itemId == itemId && ended != null &&
                    Time.dayKey(ended) >= cutoff
            }.maxByOrNull { it.endedAt!! }
            // Nothing to continue if that session finished the work or timed a different step.
            if (mine == null || mine.outcome == "done" || mine.stepId != stepId) return null
            // Planned 25 and worked 10 leave 15; under one minute gives null.
            val left = jsRound(mine.plannedMin - (mine.workedMin ?: 0.0))
            return if (left >= 1) left.toDouble() else null
        }

        fun minutesWorked(sessions: List<Session>, itemId: String): Double =
            sessions.sumOf {
                val worked = it.workedMin
                if (!it.deleted && it.itemId == itemId && it.endedAt != null && worked != null) worked else 0.0
            }
    }
}
