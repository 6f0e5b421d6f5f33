/*
 * Builds the Today tab in Jetpack Compose. TodayScreen reads lanes, sessions, check-ins and the
 * calendar state from the app's store, then stacks these parts in order: a header, a week strip,
 * an optional check-in card, reminders, a drift row, a low-energy banner, the picked day's hours
 * card, the Up next card, and two folds for Later and Done today. The picked day lives in one
 * saveable state, where null means today. The week strip writes a picked day into it, and the
 * hours card's Back to today clears it. Taps go back through the store (moveTo, checkin) and the
 * app state (open, go, toast). The extension functions near the end decide which events, items and
 * bills belong to a given day, and layLanes and timeAt turn times into positions on the hours
 * grid.
 */
package com.zenvolix.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zenvolix.app.Calendar
import com.zenvolix.app.data.CalEvent
import com.zenvolix.app.data.Ics
import com.zenvolix.app.data.Insights
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.MiseStore
import com.zenvolix.app.data.Session
import com.zenvolix.app.data.Step
import com.zenvolix.app.data.Time
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Emits every part of the tab straight into the caller's layout with no wrapper of its own, so the
 * parent decides scrolling and spacing between the parts.
 */
@Composable
fun TodayScreen(d: JsonObject) {
    val s = LocalApp.current
    val store = s.store
    val c = Mo.c
    val now = rememberNow(30_000L)
    val day = Time.dayKey(now)
    store.running
    // Splits the next lane in two. Items whose start day comes after today become scheduled. All
    // others stay in Up next: those with no start, a start today or earlier, or a start day of
    // null, which becomes an empty string and so sorts before any day. Day keys are ISO dates, as
    // LocalDate.parse below requires, so comparing them as strings orders them by date.
    val (scheduled, unsure) = store.lane("next").partition {
        it.startAt != null && (Time.startDayOf(it.startAt!!) ?: "") > day
    }
    // Keeps only items finished on today's key, newest first, so the Done today fold lists the
    // latest at the top.
    val done = store.lane("done").filter { it.doneAt != null && Time.dayKey(it.doneAt!!) == day }
        .sortedByDescending { it.doneAt }
    val focusToday = Insights.focusedTodayMin(store, day)
    // Example: 3 Up next items, an item in progress, 2 done and 45 focused minutes read "4 to do ·
    // 2 done · " followed by the focused time. Each part drops out at zero, focus counts only from
    // one minute, and with every part gone the fallback text shows.
    val line = listOfNotNull(
        (unsure.size + (if (store.nowItem != null) 1 else 0)).takeIf { it > 0 }?.let { "$it to do" },
        done.size.takeIf { it > 0 }?.let { "$it done" },
        focusToday.takeIf { it >= 1 }?.let { "${Time.dur(it)} focused" },
    ).joinToString(" · ").ifEmpty { "Nothing planned yet" }
    val energy = Insights.energyToday(store.checkinFor(day))
    // The state object is kept as well as the delegate so that cardContent can set it back to null
    // from its Back to today button.
    val shownDayState = rememberSaveable { mutableStateOf<String?>(null) }
    var shownDay by shownDayState
    // The day shown tracks "today" while no other day is picked, so it rolls over at midnight
    // without a restart. Picking another day pins it.
    val onToday = shownDay ?: day
    val calUrl = store.settings.icsUrl
    // Keyed on the URL, so the refresh runs on first composition and again whenever the calendar
    // URL setting changes. With no URL set, nothing is requested and cal keeps whatever
    // Calendar.state already holds.
    LaunchedEffect(calUrl) { if (calUrl != null) Calendar.refresh(calUrl) }
    val cal by Calendar.state.collectAsState()
    // All-day titles are taken for today's date, not for the picked day.
    val allDay = Ics.eventsOn(cal.events, Time.at(day, "00:00")).filter { it.allDay }.map { it.title }
    // The eyebrow shows the full weekday name, the day number and the short month name.
    PageHeader(LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEEE, d MMM")), "Today", line)
    // Gets today and the picked day. A tap on a day writes shownDay, which moves the hours card to
    // that day.
    WeekStrip(day, onToday, allDay) { shownDay = it }

    // The check-in card appears only while today has no check-in stored.
    if (store.checkinFor(day) == null) CheckinCard(now)

    Reminders(now)

    val drifted = store.lane("drifted")
    // The drift row shows only when the drifted lane holds something. The second button's label
    // follows the count.
    if (drifted.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(c.card)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${drifted.size} unfinished from before today",
                    color = c.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("Nothing's late. Add them back or clear them.", color = c.muted, style = T.tiny)
            }
            // Review opens the drift sheet for item-by-item choices. The coral button moves every
            // drifted item back at once through onAddDrifted.
            MoButton("Review", { s.open(Sheet.Drift) }, kind = Btn.GHOST, slim = true)
            MoButton(
                if (drifted.size == 1) "Add it" else "Add all",
                { onAddDrifted(drifted, s, store) },
                kind = Btn.SOFT_CORAL,
                slim = true,
            )
        }
    }

    // Energy 1 is the lowest check-in level, labelled Low in energyOptions. The same value also
    // shortens Up next to two rows inside UpNextCard.
    if (energy == 1) {
        Banner("Leaf", bg = c.greenSoft, fg = c.greenInk) {
            bannerContent(c)
        }
    }

    MoCard(padding = 16.dp, spacing = 0.dp) {
        // The hours card follows onToday, so it shows the picked day or else today.
        cardContent(onToday, now, shownDayState)
    }

    // Offer to plan the next day in the evening or before wake-up.
    val minutes = Time.minutesOfDay(now)
    // Evening starts three hours before the sleep setting, but never before 17:00. A sleep time of
    // 23:00 gives 1380 − 180 = 1200, so evening starts at 20:00. A sleep time of 19:00 gives 960,
    // which is lifted to 1020, so evening starts at 17:00. Times are compared as minutes of the
    // day.
    val evening = minutes >= maxOf(17 * 60, (Time.hm(store.settings.sleep) - 180))
    val past = minutes >= Time.hm(store.settings.wake)
    // The button shows in the evening, or in the early hours before the wake setting.
    if (evening || !past) {
        MoButton("Plan tomorrow", { s.open(Sheet.Park) }, kind = Btn.GHOST, fill = true, small = true, icon = "Moon")
    }

    // Both flags survive configuration changes. energyOpen becomes UpNextCard's showAll, and
    // drainOpen becomes its scheduledOpen.
    val energyOpen = rememberSaveable { mutableStateOf(false) }
    val drainOpen = rememberSaveable { mutableStateOf(false) }
    MoCard(padding = 0.dp, spacing = 0.dp) {
        UpNextCard(store, energy, unsure, energyOpen, c, scheduled, drainOpen, s, now, day)
    }

    // Later items come first, then someday items, and both are listed under one Later fold.
    val later = store.lane("later") + store.lane("someday")
    Fold("Later", later.size) { laterListContent(later, store, day, s) }
    Fold("Done today", done.size) { doneListContent(done, c, s) }
}

// Body of the "Up next" card: the item being done now, queued tasks, scheduled tasks and the add-task row.
@Composable
private fun ColumnScope.UpNextCard(
    store: MiseStore, mode: Int, shown: List<Item>, showAll: MutableState<Boolean>, colors: MoColors,
    soon: List<Item>, scheduledOpen: MutableState<Boolean>, appState: AppState, nowMs: Long, today: String,
) {
    // Builds the card inside the caller's MoCard column.
    CardHeader("Up next")
    Gap(6.dp)

    // The item in progress leads the card, above the queued rows.
    store.nowItem?.let { DoingNow(it, nowMs) }

    // A low-energy day caps the list at 2 rows; any other value caps it at 3. Example: 5 queued
    // items on a low day show 2 rows, and the toggle reads "3 more hidden for a gentle day ·
    // Show".
    val show = if (mode == 1) 2 else 3
    val visible = if (showAll.value) shown else shown.take(show)
    // The empty state needs both an empty queue and no item in progress.
    if (shown.isEmpty() && store.nowItem == null)
        EmptyState(MoMood.SLEEPY, "Nothing queued", "Tap + to add a task, or bring one up from Later.")

    // A row gets a divider above it unless it is the first row and no DoingNow block sits above
    // it.
    visible.forEachIndexed { i, it ->
        TaskRow(it, rowMeta(store, it.o, today), divider = i > 0 || store.nowItem != null,
            onClick = { openUpNextItem(appState, it.o) }) {
            // The play button moves the item into the now lane and switches tabs.
            PlayBtn("Start ${it.title}") { moveTodayItemToNow(store, it.o, appState) }
        }
    }
    // The toggle appears only when items were cut. It flips showAll, which is saved, so the choice
    // outlasts a rotation.
    if (shown.size > show) {
        Hairline()
        Text(
            if (showAll.value) "Show fewer"
            else if (mode == 1) "${shown.size - show} more hidden for a gentle day · Show"
            else "Show ${shown.size - show} more",
            Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { showAll.value = !showAll.value }
                .padding(top = 12.dp),
            color = colors.muted, fontSize = 15.sp, textAlign = TextAlign.Center,
        )
    }

    // Scheduled items join Up next when their day arrives.
    if (soon.isNotEmpty()) {
        Hairline()
        // A collapsible header for the scheduled items. Its state description tells screen readers
        // whether the list is open.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clickable { Feel.tap(); scheduledOpen.value = !scheduledOpen.value }
                .semantics { stateDescription = if (scheduledOpen.value) "Expanded" else "Collapsed" }
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Eyebrow("Scheduled · ${soon.size}", Modifier.weight(1f))
            PIcon(if (scheduledOpen.value) I.up else I.down, W.BOLD, 16.dp, colors.muted)
        }
        if (scheduledOpen.value) {
            // startAt!! holds here because TodayScreen put an item into scheduled only when its
            // startAt was not null.
            soon.forEachIndexed { i, it ->
                val d = Time.parseIso(it.startAt!!)
                TaskRow(it, "${Time.prettyDay(Time.dayKey(d), today)} · ${Time.clock(d)}",
                    divider = i > 0, onClick = { openTodayItem(appState, it.o) })
            }
            Text("Each joins Up next on its day.",
                Modifier.padding(start = 16.dp, bottom = 8.dp), color = colors.muted, style = T.tiny)
        }
    }

    // Add-a-task row at the bottom of the card.
    Hairline()
    // The add row spans the card's width with a 52 dp minimum height, and a tap opens the add
    // sheet.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clickable { Feel.tap(); appState.open(Sheet.Add) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(colors.coralSoft), contentAlignment = Alignment.Center) {
            PIcon(I.plus, W.BOLD, 18.dp, colors.coralInk)
        }
        Text("Add a task", color = colors.coralInk, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Opens the item sheet using the id that Item reads from the raw JSON.
 */
private fun openTodayItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

/**
 * Moves the item into the now lane first, then switches to the NOW tab, which then shows the moved
 * item.
 */
private fun moveTodayItemToNow(store: MiseStore, item: JsonObject, state: AppState) {
    Feel.tap()
    store.moveTo(Item(item).id, "now")
    state.go(Tab.NOW)
}

private fun openUpNextItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

/**
 * Each click lambda is wrapped in remember, keyed on the state and the item, so the same lambda
 * instance is reused until one of them changes.
 */
@Composable
private fun laterListContent(
    planned: List<Item>,
    store: MiseStore,
    today: String,
    state: AppState
) {
    // Returns right after the empty state, so no rows are drawn.
    if (planned.isEmpty()) {
        EmptyState(MoMood.HAPPY, "Later is empty", blurb = "Lovely.")
        return
    }
    planned.forEachIndexed { i, item ->
        TaskRow(
            item = item,
            meta = rowMeta(store, item.o, today),
            divider = i > 0,
            onClick = remember(state, item) { { openLaterItem(state, item.o) } },
            trailing = {
                MoButton(
                    label = "Add to Up next",
                    onClick = remember(store, item, state) { { addLaterItemToUpNext(store, item.o, state) } },
                    kind = Btn.GHOST,
                    small = true,
                )
            }
        )
    }
}

private fun openLaterItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

/**
 * Sends the item back to the next lane and confirms with a toast. The fold's count then drops on
 * its next read of the store.
 */
private fun addLaterItemToUpNext(store: MiseStore, item: JsonObject, state: AppState) {
    Feel.tap()
    store.moveTo(Item(item).id, "next")
    state.toast("Added to Up next.")
}

@Composable
private fun doneListContent(done: List<Item>, c: MoColors, state: AppState) {
    // The hint shows only for an empty list. The loop below then draws nothing.
    if (done.isEmpty()) {
        Text(
            "Tick a circle and it lands here. Tap it again to put it back.",
            style = T.small,
            color = c.muted,
            modifier = Modifier.padding(16.dp)
        )
    }
    done.forEachIndexed { i, item ->
        val doneAt = item.doneAt!!
        TaskRow(
            item = item,
            meta = "Done at ${Time.clock(doneAt)}",
            divider = i > 0,
            dimmed = true,
            onClick = remember(state, item) { { openDoneItem(state, item.o) } }
        )
    }
}

private fun openDoneItem(state: AppState, item: JsonObject) {
    state.open(Sheet.Item(Item(item).id))
}

// Joins the available meta parts with a middle dot; null when there are none.
private fun rowMeta(store: MiseStore, item: JsonObject, today: String): String? {
    // Gathers up to five parts in a fixed order: time worked, estimate, due day, start time,
    // steps. An item with 25 minutes worked, an estimate, and 1 of 3 steps done reads the worked
    // time with " in", then the estimate, then "1/3 steps", joined by middle dots.
    val spent = MiseStore.minutesWorked(store.sessions, Item(item).id)
    val steps = Item(item).steps
    val parts = listOf(
        if (spent > 0) "${Time.dur(spent)} in" else null,
        MiseStore.taskMinutes(Item(item))?.let { Time.dur(it) },
        Item(item).dueOn?.let { "by ${Time.prettyDay(it, today)}" },
        Item(item).startAt?.let { iso ->
            val ts = Time.parseIso(iso)
            // The start shows only when it falls on today. An unparsable start gives NaN and is
            // left out.
            if (!ts.isNaN() && Time.dayKey(ts) == today) "at ${Time.clock(ts)}" else null
        },
        if (steps.isNotEmpty()) "${steps.count { it.done }}/${steps.size} steps" else null
    )
    val text = parts.filterNotNull().joinToString(" · ")
    // An empty string becomes null, so TaskRow skips its meta line instead of drawing a blank one.
    return text.ifEmpty { null }
}

/*
 * Draws the "doing now" card for the given item, showing its icon, title,
 * a pulsing dot while its session runs, and a status line.
 */
@Composable
private fun DoingNow(item: Item, now: Long) {
    val app = LocalApp.current
    val c = Mo.c
    // A running session counts only when it belongs to this item. Otherwise the card reads Ready
    // to start.
    val active = app.store.running?.takeIf { it.itemId == item.id }
    val left = item.steps.count { !it.done }
    // The checks run in order: no session, then paused, then past the computed end. A paused
    // session therefore never shows as over time.
    val status = when {
        active == null -> "Ready to start"
        active.pausedAt != null -> "Paused"
        MiseStore.sessionEnd(active, now.toDouble()) < now.toDouble() -> "Over time, no rush"
        else -> "Focusing until ${Time.clock(MiseStore.sessionEnd(active, now.toDouble()))}"
    }
    // The plural follows the count: 1 reads " · 1 step left" and 3 reads " · 3 steps left". No
    // steps left adds nothing.
    val steps = if (left > 0) " · $left step${if (left != 1) "s" else ""} left" else ""

    // Fades between 35% and full opacity over 1200 ms, then reverses, for as long as the card is
    // composed.
    val pulse = rememberInfiniteTransition(label = "dot")
    val scale by pulse.animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), label = "pulse",
    )

    Row(
        Modifier
            .fillMaxWidth()
            .background(c.coralSoft)
            .clickable(onClickLabel = "Open it", role = Role.Button) { app.go(Tab.NOW) }
            .semantics(mergeDescendants = true) {
                contentDescription = "Doing now: ${item.title}. Open it"
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskIcon(item, 44.dp)
        Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (active != null && active.pausedAt == null) {
                    // With reduced motion on, the dot stays at full opacity instead of pulsing.
                    val reduce = LocalReduceMotion.current
                    Box(
                        Modifier
                            .size(7.dp)
                            .alpha(
                                if (reduce) {
                                    1f
                                } else {
                                    scale
                                },
                            )
                            .clip(CircleShape)
                            .background(c.coral),
                    )
                }
                Text(
                    "DOING NOW",
                    color = c.coralInk,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.08.em,
                )
            }
            Text(
                item.title,
                style = T.rowTitle,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(status + steps, style = T.rowMeta, color = c.muted)
        }
        PIcon(I.chevron, W.BOLD, size = 16.dp, tint = c.muted)
    }
}

@Composable private fun Fold(title: String, count: Int, content: @Composable () -> Unit) {
    val c = Mo.c
    // The saved open flag is keyed by title, so the Later and Done today folds each keep their own
    // state.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    MoCard(elevation = 0.dp, spacing = 0.dp) {
        Row(Modifier.fillMaxWidth().clickable { Feel.tap(); open = !open }
            .semantics { stateDescription = if (open) "Expanded" else "Collapsed" }
            .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = T.h2, color = c.ink)
            Text("$count", Modifier.weight(1f), color = c.muted, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                style = TextStyle(fontFeatureSettings = T.TNUM))
            PIcon(if (open) I.up else I.down, tint = c.muted, size = 18.dp, weight = W.BOLD)
        }
        // The count shows even when the fold is closed. The content is composed only while the
        // fold is open.
        if (open) { content(); Gap(6.dp) }
    }
}

/**
 * offset counts weeks away from the current week and is saved across configuration changes.
 * Positive values look ahead.
 */
@Composable private fun WeekStrip(today: String, sel: String, allDay: List<String>, onPick: (String) -> Unit) {
    val store = LocalApp.current.store; val c = Mo.c
    var offset by rememberSaveable { mutableIntStateOf(0) }
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. A Thursday subtracts 3 days to reach
    // its Monday, then adds offset weeks.
    val monday = LocalDate.parse(today).let { it.minusDays((it.dayOfWeek.value - 1).toLong()).plusWeeks(offset.toLong()) }
    // A day can be picked when it holds something, or is today; a weekend day with nothing on it rests.
    fun active(dow: Int): Boolean {
        // A day is active if it is today or has at least one visible event or task. Only active
        // days take taps.
        val d = monday.plusDays(dow - 1L).toString()
        return d == today || store.visible(store.events, d).isNotEmpty() || store.visible(store.tasks, d).isNotEmpty()
    }
    // Only Saturday (6) and Sunday (7) can be rest days, and only when they are not active.
    fun isRestDay(dow: Int) = dow >= 6 && !active(dow)
    // Names the week relative to this one. Offsets with no fixed label fall through to the last
    // branch.
    val label = when (offset) { 0 -> "This week"; 1 -> "Next week"; -1 -> "Last week"; 2 -> "In 2 weeks"; else -> "${-offset} weeks ago" }
    MoCard(Modifier, elevation = 0.dp, padding = 22.dp, spacing = 0.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = T.h2, color = c.ink)
            // The Today pill shows only away from the current week. It sets offset back to 0 but
            // leaves the picked day as it is.
            if (offset != 0) Box(Modifier.clip(R.pill).background(c.field).clickable { Feel.tap(); offset = 0 }.padding(horizontal = 12.dp, vertical = 7.dp)) {
                Text("Today", style = T.small.copy(fontWeight = FontWeight.SemiBold), color = c.ink) }
        }
        Gap(10.dp)
        Row(Modifier.fillMaxWidth().heightIn(min = 80.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(I.left, onClick = { offset -= 1 }, size = 40.dp)
            for (i in 0..6) {
                val date = monday.plusDays(i.toLong()); val dow = date.dayOfWeek.value; val active = active(dow)
                val isToday = date.toString() == today; val selected = date.toString() == sel
                Column(Modifier.weight(1f)
                    .clip(RoundedCornerShape(R.small))
                    .background(if (selected) c.ink else if (isToday && offset == 0) c.pineSoft else Color.Transparent)
                    .then(if (active) Modifier.clickable { Feel.tap(); onPick(date.toString()) } else Modifier)
                    .semantics(mergeDescendants = true) {
                        // The spoken suffix takes the first match in order: selected, today, has
                        // tasks, nothing scheduled.
                        contentDescription = "${shortDay(dow)} ${date.dayOfMonth}${when { selected -> ", selected"; isToday -> ", Today"; active -> ", has tasks"; else -> ", nothing scheduled" }}"
                        stateDescription = if (selected) "Selected" else if (!active) "Nothing scheduled" else ""
                    }
                    .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(shortDay(dow), style = T.small.copy(fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold), color = if (selected) c.bg else c.muted)
                    Text("${date.dayOfMonth}", style = T.secondary.copy(fontWeight = FontWeight.Bold), color = if (selected) c.bg else if (active) c.ink else c.muted.copy(alpha = 0.5f))
                    val hasAny = store.visible(store.events, date.toString()).isNotEmpty() || store.visible(store.tasks, date.toString()).isNotEmpty()
                    // Checks whether any bill is next due on this exact date of the shown week.
                    val hasPay = store.isPayOnCur(date.dayOfMonth, monday)
                    Box(Modifier.height(13.dp).width(30.dp), contentAlignment = Alignment.Center) {
                        when {
                            // Shows a dot for tasks or events and a second dot for a bill. A
                            // selected day with neither gets an empty row, so the rest label never
                            // shows on the picked day.
                            selected || hasAny || hasPay -> Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                                if (hasAny) Box(Modifier.size(4.dp).clip(R.pill).background(if (selected) c.bg else if (isToday) c.pine else c.muted))
                                if (hasPay) Box(Modifier.size(4.dp).clip(R.pill).background(if (selected) c.bg else c.pine))
                            }
                            // Rest days show a label instead of a pip.
                            isRestDay(dow) -> Text("rest", style = T.small.copy(fontSize = 8.5.sp),
                                color = c.muted, maxLines = 1)
                        }
                    }
                }
            }
            IconBtn(I.right, onClick = { offset += 1 }, size = 40.dp)
        }
        // How much of this week is done, and how much was carried in
        // from before it.
        store.weekTally(monday)?.let { (done, total) ->
            val overdue = store.overdueCarried(monday)
            // The tally line shows only for weeks that have started, since weekTally returns null
            // for later weeks.
            Gap(10.dp)
            Text(
                buildString {
                    // A started week with no tasks says so instead of reading "0 of 0".
                    append(if (total == 0) "Nothing scheduled this week"
                           else "$done of $total done this week")
                    if (overdue > 0) append(" · $overdue carried over")
                },
                style = T.small, color = c.muted
            )
        }
    }
}

/**
 * Asks for today's energy and mood on a 1 to 3 scale. Without the meds field, the second pick
 * saves the check-in. With it, the Save button does.
 */
@Composable
private fun CheckinCard(now: Long) {
    val app = LocalApp.current
    val store = app.store
    val c = Mo.c
    // The picks and the meds time live only in remember, so they reset when the card leaves
    // composition.
    val energyState = remember { mutableIntStateOf(0) }
    val moodState = remember { mutableIntStateOf(0) }
    val medsState = remember { mutableStateOf("") }
    val meds = store.settings.medsField
    // Reads the hour in the app's time zone. Before 13:00 the card asks "How are you?".
    val hour = Instant.ofEpochMilli(now).atZone(Time.zone()).hour

    MoCard(topPadding = 8.dp) {
                MoLabel("CHECK-IN")
                Text(
                    if (hour < 13) "How are you?" else "How's today?",
                    color = c.ink,
                    fontFamily = moFontFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                )
                Text("Just a tap or two. Mo shapes today around it.", color = c.sub, fontFamily = moFontFamily, fontSize = 14.sp)
                MoLabel("ENERGY / TODAY")
                // With the meds field on, a tap only picks; the Save button saves with the meds time.
                ThreeTap(energyOptions, energyState.intValue) { checkinCardPick(it, energyState, moodState, meds, store, app, medsState) }
                MoLabel("MOOD")
                // A mood tap stores the mood, then tries a save with the energy already picked.
                ThreeTap(moodOptions, moodState.intValue) { checkinCardPickOther(it, moodState, energyState, meds, store, app, medsState) }
                if (meds) {
                    // The typed meds time is kept as it is. A blank value is saved as no time.
                    TimeField("Meds taken at (optional, private)", medsState.value, { medsState.setCheckinText(it) })
                    // The button passes false for the meds flag, so checkinCardSave goes ahead. It
                    // is enabled only once both scales are picked.
                    MoButton(
                        "Save check-in",
                        { checkinCardSave(false, store, app, medsState, energyState.intValue, moodState.intValue) },
                        kind = Btn.PRIMARY,
                        enabled = energyState.intValue > 0 && moodState.intValue > 0,
                    )
                }
            }
}

/**
 * The first value of each triple is the level that is stored and matched, from 1 to 3. 0 means
 * nothing picked yet.
 */
private val energyOptions = listOf(Triple(1, "BatteryLow", "Low"), Triple(2, "BatteryMedium", "Okay"), Triple(3, "BatteryFull", "Charged"))
private val moodOptions = listOf(Triple(1, "SmileySad", "Rough"), Triple(2, "SmileyMeh", "Fine"), Triple(3, "Smiley", "Bright"))

/** The check-in card's font: a copy of a font on the machine, bundled as font/mo.ttf. */
private val moFontFamily = FontFamily(Font("font/mo.ttf"))

@Composable
private fun MoLabel(text: String) = Eyebrow(text)

/** Three tiles, one picked. */
@Composable
private fun ThreeTap(options: List<Triple<Int, String, String>>, selected: Int, onPick: (Int) -> Unit) {
    // A tile is highlighted when its value equals selected, so a selected value of 0 highlights
    // none.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (v, ico, label) -> CheckTile(ico, label, selected == v, Modifier.weight(1f)) { onPick(v) } }
    }
}

/** Saves once both scales are picked, unless [medsField] holds the save for the Save button. */
private fun checkinCardSave(medsField: Boolean, store: MiseStore, s: AppState, medsTime: MutableState<String>, energy: Int, mood: Int) {
    // Example: Low energy with no mood returns here. Then tapping Fine saves energy 1 and mood 2.
    // Each later tap saves again with the new pair.
    if (medsField || energy == 0 || mood == 0) return
    store.checkin(energy, mood, medsTime.value.takeUnless { it.isBlank() })
    // The toast follows energy alone: 1 and 3 get their own lines, and 2 gets the general one.
    s.toast(when (energy) { 1 -> "Gentle day. Mo will keep it small."; 3 -> "Good energy. Hard things first?"; else -> "Thanks. Today is shaped around that." })
}

private fun MutableIntState.checkinCardSelected(): Int = intValue

// Readers and writers for the state held by the today screen and its cards.
private fun MutableState<String>.setTodayText(text: String) { value = text }

private fun State<Calendar.State>.readCalendarState(): Calendar.State = value
private fun State<Float>.readProgress(): Float = value
private fun MutableIntState.setWeekIndex(value: Int) { intValue = value }
private fun MutableIntState.setCheckinIndex(value: Int) { intValue = value }
private fun MutableIntState.setCheckinOtherIndex(value: Int) { intValue = value }
private fun MutableState<String>.setCheckinText(text: String) { value = text }

@Composable
private fun CheckTile(icon: String, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Mo.c
    // Only the picked tile gets the 2 dp ink border, and its background switches to the card
    // colour.
    Column(modifier.heightIn(min = 62.dp).clip(RoundedCornerShape(20.dp))
        .background(if (selected) c.card else c.fill)
        .then(if (selected) Modifier.border(2.dp, c.ink, RoundedCornerShape(20.dp)) else Modifier)
        .pressable({ Feel.tap(); onClick() }, Role.RadioButton, scale = 0.95f).semantics { stateDescription = if (selected) "Selected" else "Not selected" }
        .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        PIcon(icon, size = 24.dp, tint = if (selected) c.ink else c.muted, weight = W.FILL)
        Text(label, color = c.ink2, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// Stores the first check-in choice and saves it together with the current second one.
private fun checkinCardPick(choice: Int, choiceState: MutableIntState, otherState: MutableIntState, medsField: Boolean, store: MiseStore, s: AppState, medsTime: MutableState<String>) {
    // Writes the new pick before the save, and passes the pick itself, so the save sees this tap's
    // value together with the other scale's current value.
    choiceState.setCheckinIndex(choice)
    checkinCardSave(medsField, store, s, medsTime, choice, otherState.checkinCardSelected())
}

// Stores the second check-in choice and saves it together with the current first one.
private fun checkinCardPickOther(choice: Int, choiceState: MutableIntState, otherState: MutableIntState, medsField: Boolean, store: MiseStore, s: AppState, medsTime: MutableState<String>) {
    // Mirrors checkinCardPick with the roles swapped: the stored value goes first as energy, and
    // this tap's value goes second as mood.
    choiceState.setCheckinOtherIndex(choice)
    checkinCardSave(medsField, store, s, medsTime, otherState.checkinCardSelected(), choice)
}

// ── Today's own pieces ──

/** Corner radii. */
object R {
    /**
     * 50 percent corners turn any box into a pill. small is a radius in dp, used with
     * RoundedCornerShape.
     */
    val pill = RoundedCornerShape(50)
    val small = 8.dp
}

@Composable
private fun PageHeader(eyebrow: String, title: String, line: String) {
    val c = Mo.c
    Column(Modifier.padding(top = 8.dp)) {
        Eyebrow(eyebrow)
        Text(title, style = T.largeTitle, color = c.ink)
        Text(line, style = T.small, color = c.muted)
    }
}

@Composable
private fun Banner(icon: String, bg: Color, fg: Color, content: @Composable () -> Unit) {
    // Places the icon to the left of the content in a rounded 20 dp box filled with bg. fg tints
    // only the icon.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(bg).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        PIcon(icon, W.FILL, 22.dp, fg)
        content()
    }
}

/** The low-energy banner's words. */
@Composable
private fun bannerContent(c: MoColors) {
    Text("Low battery today. Up next stays short, and small things come first.", color = c.greenInk, style = T.small)
}

/** Review's "Add it" / "Add all": the drifted items go back to Up next. */
private fun onAddDrifted(drifted: List<Item>, s: AppState, store: MiseStore) {
    Feel.tap()
    // Moves each drifted item to next one at a time, then shows a single toast counting them all.
    drifted.forEach { store.moveTo(it.id, "next") }
    s.toast(if (drifted.size == 1) "Added back to Up next." else "${drifted.size} added back to Up next.")
}

@Composable
private fun CardHeader(title: String) {
    Text(title, Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp), style = T.h2, color = Mo.c.ink)
}

@Composable
private fun Gap(h: Dp) = Spacer(Modifier.height(h))

@Composable
private fun EmptyState(mood: MoMood, title: String, blurb: String) {
    val c = Mo.c
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        MoFace(44.dp, mood, false)
        Column {
            Text(title, style = T.rowTitle, color = c.ink)
            Text(blurb, style = T.small, color = c.muted)
        }
    }
}

@Composable
private fun TaskRow(
    item: Item,
    meta: String?,
    divider: Boolean = false,
    dimmed: Boolean = false,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = Mo.c
    // The divider is drawn above the row, inset 72 dp, which clears the 16 dp padding, the 40 dp
    // icon and the 12 dp gap.
    if (divider) Hairline(inset = 72.dp)
    Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable { Feel.tap(); onClick() }
        .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        TaskIcon(item, 40.dp)
        Column(Modifier.weight(1f)) {
            Text(item.title, style = T.rowTitle, color = if (dimmed) c.muted else c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (meta != null) Text(meta, style = T.rowMeta, color = c.muted)
        }
        // The trailing slot sits after the text column, which takes the remaining width.
        trailing?.invoke()
    }
}

@Composable
private fun PlayBtn(label: String, onClick: () -> Unit) {
    val c = Mo.c
    Box(Modifier.size(40.dp).clip(CircleShape).background(c.coral).pressable({ Feel.tap(); onClick() }, label = label)
        .semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
        PIcon(I.play, W.FILL, 18.dp, c.onCoral)
    }
}

@Composable
private fun IconBtn(icon: String, onClick: () -> Unit, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).pressable({ Feel.tap(); onClick() }), contentAlignment = Alignment.Center) {
        // The icon is 45% of the box: a 40 dp button draws an 18 dp icon.
        PIcon(icon, W.BOLD, size * 0.45f, Mo.c.muted)
    }
}

/**
 * Uses the device locale's short weekday name, such as "Mon" in English.
 */
private fun shortDay(dow: Int): String = DayOfWeek.of(dow).getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault())

// ── What each day holds: calendar events, items by start, plan or done day, bills by due date ──

val MiseStore.events: List<CalEvent> get() = Calendar.state.value.events
val MiseStore.tasks: List<Item> get() = items

/**
 * Both visible overloads take a List and a String, so after type erasure they would clash on the
 * JVM. The distinct JvmNames keep them apart.
 */
@JvmName("visibleEvents")
fun MiseStore.visible(list: List<CalEvent>, day: String): List<CalEvent> = Ics.eventsOn(list, Time.at(day, "00:00"))

/**
 * An item is visible on a day when taskDay gives exactly that key. Items with no day are never
 * shown.
 */
@JvmName("visibleTasks")
fun MiseStore.visible(list: List<Item>, day: String): List<Item> = list.filter { taskDay(it) == day }

/** The day an item belongs to: its start day, else the day it was done, else the day it is planned for. */
private fun taskDay(i: Item): String? =
    i.startAt?.let { Time.startDayOf(it) }
        ?: i.doneAt?.takeIf { i.lane == "done" }?.let { Time.dayKey(it) }
        ?: i.plannedFor?.takeIf { i.lane == "now" || i.lane == "next" }

/** A bill falls due on the day of this week with that day of the month. */
fun MiseStore.isPayOnCur(dayOfMonth: Int, monday: LocalDate): Boolean {
    // Seven consecutive days never repeat a day of the month, so at most one date matches. A
    // number outside the week returns false.
    val date = (0L..6L).map { monday.plusDays(it) }.firstOrNull { it.dayOfMonth == dayOfMonth } ?: return false
    return obligations.any { it.nextDue == date.toString() }
}

/** Done and total of the week's tasks; null for a week that hasn't started. */
fun MiseStore.weekTally(monday: LocalDate): Pair<Int, Int>? {
    // Comparing ISO date strings orders them by date, so a Monday after today means the week has
    // not started.
    if (monday.toString() > today()) return null
    val week = (0L..6L).map { monday.plusDays(it).toString() }.toSet()
    // Items in the letgo lane are left out of both counts.
    val mine = tasks.filter { taskDay(it) in week && it.lane != "letgo" }
    // Example: 4 done among 6 counted items gives 4 to 6, which reads "4 of 6 done this week".
    return mine.count { it.lane == "done" } to mine.size
}

/** Drifted items planned before the week began. */
fun MiseStore.overdueCarried(monday: LocalDate): Int =
    lane("drifted").count { (it.plannedFor ?: "") < monday.toString() }

// ── The picked day's card: its events and tasks on an hours grid; a tap or a drag plans a task ──

private const val HOUR_DP = 48

/**
 * Draws the picked day: untimed items as a text list, then a 48 dp-per-hour grid with events and
 * timed tasks placed in side-by-side lanes, plus the selection that the gesture handlers set.
 */
@Composable
private fun ColumnScope.cardContent(day: String, now: Long, shownDayState: MutableState<String?>) {
    val ui = LocalApp.current
    val store = ui.store
    val c = Mo.c
    val today = Time.dayKey(now)
    val dayStart = Time.at(day, "00:00")
    val cal by Calendar.state.collectAsState()
    // All-day events are dropped here, since they have no span to place on the grid.
    val events = store.visible(cal.events, day).filter { !it.allDay }
    // A task with a start time sits on the grid for its minutes, else the plan's 30 min; the rest are listed above it.
    val (timed, tasks) = store.visible(store.tasks, day).partition { t -> t.startAt?.let { !Time.parseIso(it).isNaN() } == true }
    // Block ids start with e: for events and t: for tasks. Event ids also include the start time,
    // so repeated events stay distinct.
    val blocks = events.map { e ->
        Block("e:${e.uid}:${e.start}", e.start, e.end, e.title, "${Time.clock(e.start)}–${Time.clock(e.end)}", c.pineSoft, "event")
    } + timed.map { t ->
        val a = Time.parseIso(t.startAt!!).toLong()
        // Tasks with no estimate take up 30 minutes: a 9:00 start ends at 9:30.
        val b = a + ((MiseStore.taskMinutes(t) ?: 30.0) * 60_000).toLong()
        Block("t:${t.id}", a, b, t.title, "${Time.clock(a)}–${Time.clock(b)}", c.coralSoft, "task", t, if (t.lane == "done") "done" else null)
    }
    // Fills each block's lane and lanes in place before anything reads them below.
    layLanes(blocks)
    // The grid starts at the earlier of the wake hour and the first block's hour, and always runs
    // to 24:00. With wake at 7:30 and a 6:15 event, it starts at 6.
    val firstH = minOf(Time.hm(store.settings.wake) / 60, blocks.minOfOrNull { Time.minutesOfDay(it.start) / 60 } ?: 24)
    val hours = (firstH until 24).toList()
    // Holds the start and end, in milliseconds, that the handlers have picked. It is cleared by
    // openPlan.
    val sel = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    val density = LocalDensity.current
    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(Time.prettyDay(day, today), Modifier.weight(1f), style = T.h2, color = c.ink)
        // The button shows only away from today, and resets the shared picked-day state to null.
        if (day != today) MoButton("Back to today", { shownDayState.value = null }, kind = Btn.GHOST, small = true)
    }
    // Tasks with no usable start time are listed as text above the grid. A tap opens their item
    // sheet.
    tasks.forEach { t ->
        Text("${t.title}${if (t.lane == "done") " · done" else ""}", Modifier.clickable { ui.open(Sheet.Item(t.id)) },
            style = T.small, color = if (t.lane == "done") c.muted else c.ink)
    }
    // The height fits every hour row plus 16 dp. Both pointer handlers are keyed on the day, so
    // their gesture code restarts when the picked day changes.
    BoxWithConstraints(Modifier.fillMaxWidth().height((hours.size * HOUR_DP + 16).dp)
        .pointerInput(day, HoursTapHandler(density, dayStart, firstH, ui, sel))
        .pointerInput(day, HoursDragHandler(density, dayStart, firstH, sel, ui))
        .semantics { contentDescription = "Hours of ${Time.prettyDay(day, today)}. Tap to plan a task." }) {
        // Hour labels sit 8 dp plus 48 dp per row down, matching what top() gives for each whole
        // hour.
        hours.forEachIndexed { i, h ->
            Text("%02d:00".format(h), Modifier.padding(top = (8 + i * HOUR_DP).dp), style = T.tiny, color = c.faint)
        }
        // Converts a time to its dp offset. With firstH = 7, a block at 9:30 sits at 8 + 2.5 × 48
        // = 128 dp.
        fun top(ms: Long) = 8f + (ms - dayStart - firstH * 3_600_000L) / 3_600_000f * HOUR_DP
        // Leaves 52 dp on the left for the hour labels. Lanes share the rest of the width.
        val w = maxWidth - 52.dp
        // Example: with w = 280 dp, lane 1 of 2 starts at 52 + 140 = 192 dp and is 140 dp wide.
        // Tops are held at 8 dp or more and heights at 20 dp or more.
        blocks.forEach { b ->
            Text("${b.meta} ${b.title}${if (b.state == "done") " · done" else ""}",
                Modifier.padding(start = 52.dp + w / b.lanes * b.lane, top = top(b.start).coerceAtLeast(8f).dp)
                .width(w / b.lanes).height(((b.end - b.start) / 3_600_000f * HOUR_DP).coerceAtLeast(20f).dp).padding(end = 2.dp)
                .clip(RoundedCornerShape(R.small)).background(b.color)
                .then(if (b.item != null) Modifier.clickable { ui.open(Sheet.Item(b.item.id)) } else Modifier)
                .padding(horizontal = 8.dp, vertical = 2.dp),
                style = T.tiny, color = if (b.state == "done") c.muted else c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Draws the selection across the full grid width, from its start to its end.
        sel.value?.let { (a, b) ->
            Box(Modifier.padding(start = 52.dp, top = top(a).dp).fillMaxWidth().height(((b - a) / 3_600_000f * HOUR_DP).dp)
                .clip(RoundedCornerShape(R.small)).background(c.coralSoft))
        }
    }
}

/** Side-by-side lanes: each block takes the first lane free at its start, and every block in a run
 *  of overlapping blocks shares that run's lane count. */
internal fun layLanes(blocks: List<Block>) {
    // run collects the current group of overlapping blocks. ends holds each lane's latest end
    // time.
    val run = mutableListOf<Block>()
    val ends = mutableListOf<Long>()
    var runEnd = Long.MIN_VALUE
    // Gives every block in the finished run the run's lane count, then empties both lists for the
    // next run.
    fun close() { run.forEach { it.lanes = ends.size }; run.clear(); ends.clear() }
    // Blocks are processed by start time, with ties broken by end time.
    for (b in blocks.sortedWith(compareBy({ it.start }, { it.end }))) {
        // A block starting at or after the run's latest end begins a new run. Blocks that only
        // touch do not overlap.
        if (b.start >= runEnd) close()
        // Reuses the first lane whose last block ended by this block's start. Otherwise it opens a
        // new lane.
        val free = ends.indexOfFirst { it <= b.start }
        if (free >= 0) ends[free] = b.end else ends.add(b.end)
        b.lane = if (free >= 0) free else ends.size - 1
        run.add(b)
        // Example: 9–10, 9:30–10:30 and 10–11 take lanes 0, 1 and 0, and all three end up with 2
        // lanes.
        runEnd = maxOf(runEnd, b.end)
    }
    close()
}

/** The time at [y] px down the hours grid, snapped to [snapMin] minutes. */
internal fun timeAt(density: Float, dayStart: Long, firstH: Int, y: Float, snapMin: Int): Long {
    // Turns pixels into minutes below the first hour. At density 2, a y of 150 px gives 150 ÷ 96 ×
    // 60 = 93.75 minutes.
    val min = y / (HOUR_DP * density) * 60f
    // Rounds down to the snap step and stops at zero. With a 15-minute step, 93.75 becomes 90, and
    // a touch above the grid becomes 0.
    val snapped = (min / snapMin).toInt().coerceAtLeast(0) * snapMin
    return dayStart + firstH * 3_600_000L + snapped * 60_000L
}

/** Opens a plan for the picked time, clearing the selection. */
internal fun openPlan(ui: AppState, sel: MutableState<Pair<Long, Long>?>, start: Long, end: Long, sized: Boolean) {
    // Clears the selection before opening the sheet, so the highlighted block is gone when the
    // plan opens.
    sel.value = null
    ui.open(Sheet.PlanAt(start, end, sized))
}
