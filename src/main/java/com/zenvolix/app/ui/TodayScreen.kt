package com.zenvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenvolix.app.Calendar
import com.zenvolix.app.data.Ics
import com.zenvolix.app.data.Insights
import com.zenvolix.app.data.Time
import com.zenvolix.app.data.str
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.JsonObject

@Composable
fun TodayScreen(d: JsonObject) {
    val s = LocalApp.current
    val store = s.store
    val c = Mo.c
    val now = rememberNow(30_000L)
    val day = Time.dayKey(now)
    store.running
    // Day keys are ISO dates (LocalDate.parse accepts them), so string order is date order. Items
    // starting after today are scheduled; items with no start, an unparseable start (compared as
    // "", which sorts first) or a start today or earlier are counted as to do.
    val (scheduled, unsure) = store.lane("next").partition {
        it.startAt != null && (Time.startDayOf(it.startAt!!) ?: "") > day
    }
    val done = store.lane("done").filter { it.doneAt != null && Time.dayKey(it.doneAt!!) == day }
        .sortedByDescending { it.doneAt }
    val focusToday = Insights.focusedTodayMin(store, day)
    val line = listOfNotNull(
        (unsure.size + (if (store.nowItem != null) 1 else 0)).takeIf { it > 0 }?.let { "$it to do" },
        done.size.takeIf { it > 0 }?.let { "$it done" },
        focusToday.takeIf { it >= 1 }?.let { "${Time.dur(it)} focused" },
    ).joinToString(" · ").ifEmpty { "Nothing planned yet" }
    val energy = Insights.energyToday(store.checkinFor(day))
    // The state holder itself is passed to cardContent so it can change the picked day.
    val shownDayState = rememberSaveable { mutableStateOf<String?>(null) }
    var shownDay by shownDayState
    // The day shown tracks "today" while no other day is picked, so it rolls over at midnight
    // without a restart. Picking another day pins it.
    val onToday = shownDay ?: day
    val calUrl = str(store.settings.json, "icsUrl")
    // Keyed on the URL, so the calendar is fetched again only when the URL changes; a null URL
    // fetches nothing.
    LaunchedEffect(calUrl) { if (calUrl != null) Calendar.refresh(calUrl) }
    val cal by Calendar.state.collectAsState()
    // All-day titles always come from today, whatever day is picked.
    val allDay = Ics.eventsOn(cal.events, Time.at(day, "00:00")).filter { it.allDay }.map { it.title }
    PageHeader(LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEEE, d MMM")), "Today", line)
    WeekStrip(day, onToday, allDay) { shownDay = it }

    if (store.checkinFor(day) == null) CheckinCard(now)

    Reminders(now)

    val drifted = store.lane("drifted")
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
            MoButton("Review", { s.open(Sheet.Drift) }, kind = Btn.GHOST, slim = true)
            MoButton(
                if (drifted.size == 1) "Add it" else "Add all",
                { onAddDrifted(drifted, s, store) },
                kind = Btn.SOFT_CORAL,
                slim = true,
            )
        }
    }

    if (energy == 1) {
        Banner("Leaf", bg = c.greenSoft, fg = c.greenInk) {
            bannerContent(c)
        }
    }

    MoCard(pad = 16.dp, gap = 0.dp) {
        cardContent(onToday, now, shownDayState)
    }

    // Offer to plan the next day in the evening or before wake-up.
    val minutes = Time.minutesOfDay(now)
    // Evening starts at 17:00 or three hours before sleep, whichever is later; sleep 23:00 gives
    // 20:00, sleep 19:00 gives 17:00.
    val evening = minutes >= maxOf(17 * 60, (Time.hm(store.settings.sleep) - 180))
    val past = minutes >= Time.hm(store.settings.wake)
    // Also shown before wake time, which covers the hours after midnight.
    if (evening || !past) {
        MoButton("Plan tomorrow", { s.open(Sheet.Park) }, kind = Btn.GHOST, full = true, small = true, icon = "Moon")
    }

    val energyOpen = rememberSaveable { mutableStateOf(false) }
    val drainOpen = rememberSaveable { mutableStateOf(false) }
    MoCard(pad = 0.dp, gap = 0.dp) {
        energyContent(store, energy, unsure, energyOpen, c, scheduled, drainOpen, s, now, day, this)
    }

    // Later and someday items share one fold, later first.
    val later = store.lane("later") + store.lane("someday")
    Fold("Later", later.size) { laterContent(later, store, day, s) }
    Fold("Done today", done.size) { doneContent(done, c, s) }
}
