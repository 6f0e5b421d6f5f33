package com.zenvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable private fun Fold(title: String, count: Int, content: @Composable () -> Unit) {
    val c = Mo.c
    // Keyed on title, so each fold keeps its own open state across recreation, and a new title
    // starts collapsed.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    MoCard(elevation = 0.dp, spacing = 0.dp) {
        Row(Modifier.fillMaxWidth().clickable { Feel.tap(); open = !open }
            .semantics { stateDescription = if (open) "Expanded" else "Collapsed" }
            .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = T.h2, color = c.ink)
            Text("$count", Modifier.weight(1f), color = c.muted, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                style = TextStyle(fontFeatureSettings = "tnum"))
            PIcon(if (open) I.up else I.down, color = c.muted, size = 18.dp, weight = W.BOLD)
        }
        // Content is composed only while open, so collapsed folds do no work for their children.
        if (open) { content(); Gap(6.dp) }
    }
}

@Composable private fun WeekStrip(today: String, sel: String, allDay: List<String>, onPick: (String) -> Unit) {
    val store = LocalApp.current.store; val c = Mo.c
    // 0 is the week containing today; negative values are past weeks, positive ones future weeks.
    var offset by rememberSaveable { mutableIntStateOf(0) }
    // dayOfWeek runs 1 (Monday) to 7 (Sunday), so subtracting value - 1 lands on Monday. For
    // example, a Thursday (4) steps back 3 days, then moves offset weeks. today must be an ISO
    // yyyy-MM-dd string, or parse throws.
    val monday = LocalDate.parse(today).let { it.minusDays((it.dayOfWeek.value - 1).toLong()).plusWeeks(offset.toLong()) }
    val label = when (offset) { 0 -> "This week"; 1 -> "Next week"; -1 -> "Last week"; 2 -> "In 2 weeks"; else -> "${-offset} weeks ago" }
    MoCard(Modifier, elevation = 0.dp, padding = 22.dp, spacing = 0.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = T.h2, color = c.ink)
            // The chip shows only when viewing another week and jumps back to offset 0.
            if (offset != 0) Box(Modifier.clip(R.pill).background(c.field).clickable { Feel.tap(); offset = 0 }.padding(horizontal = 12.dp, vertical = 7.dp)) {
                Text("Today", style = T.small.copy(fontWeight = FontWeight.SemiBold), color = c.ink) }
        }
        Gap(10.dp)
        Row(Modifier.fillMaxWidth().heightIn(min = 80.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(I.left, onClick = { offset -= 1 }, size = 40.dp)
            for (i in 0..6) {
                // Only days where active(dow) holds get a click handler; other days still render
                // but can't be picked.
                val date = monday.plusDays(i.toLong()); val dow = date.dayOfWeek.value; val active = active(dow)
                // Both checks compare ISO strings from LocalDate.toString, so today and sel must
                // use the same format.
                val isToday = date.toString() == today; val selected = date.toString() == sel
                Column(Modifier.weight(1f)
                    .clip(RoundedCornerShape(R.r2_8))
                    .background(if (selected) c.ink else if (isToday && offset == 0) c.pineSoft else Color.Transparent)
                    .then(if (active) Modifier.clickable { Feel.tap(); onPick(date.toString()) } else Modifier)
                    .semantics(mergeDescendants = true) {
                        // Only the first matching suffix is read, so a selected today is announced
                        // as "selected", not "Today".
                        contentDescription = "${shortDay(dow)} ${date.dayOfMonth}${when { selected -> ", selected"; isToday -> ", Today"; active -> ", has tasks"; else -> ", nothing scheduled" }}"
                        stateDescription = if (selected) "Selected" else if (!active) "Nothing scheduled" else ""
                    }
                    .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(shortDay(dow), style = T.small.copy(fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold), color = if (selected) c.bg else c.muted)
                    Text("${date.dayOfMonth}", style = T.secondary.copy(fontWeight = FontWeight.Bold), color = if (selected) c.bg else if (active) c.ink else c.muted.copy(alpha = 0.5f))
                    val hasAny = store.visible(store.events, date.toString()).isNotEmpty() || store.visible(store.tasks, date.toString()).isNotEmpty()
                    val hasPay = store.isPayOnCur(date.dayOfMonth, monday)
                    // The fixed 13dp box keeps every day cell the same height whether it shows
                    // pips, a label or nothing.
                    Box(Modifier.height(13.dp).width(30.dp), contentAlignment = Alignment.Center) {
                        when {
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
            // If weekTally returns null, this whole summary line is skipped.
            Gap(10.dp)
            Text(
                buildString {
                    append(if (total == 0) "Nothing scheduled this week"
                           else "$done of $total done this week")
                    // For example: "3 of 5 done this week · 2 carried over". A zero count adds no
                    // suffix.
                    if (overdue > 0) append(" · $overdue carried over")
                },
                style = T.small, color = c.muted
            )
        }
    }
}
