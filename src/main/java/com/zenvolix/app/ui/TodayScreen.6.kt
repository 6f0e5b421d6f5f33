package com.zenvolix.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvolix.app.data.Time
import java.time.Instant

@Composable
private fun CheckinCard(now: Long) {
    val app = localApp.current
    val store = app.store
    val c = Mo.c
    // The picks and the note live only in remember, so they reset when the card leaves
    // composition.
    var energy by remember { mutableIntStateOf(0) }
    var mood by remember { mutableIntStateOf(0) }
    var note by remember { mutableStateOf("") }
    val meds = store.settings.medsField
    // The hour is read in Time.zone(). Up to 12:59 the morning prompt shows, and from 13:00 the
    // later one.
    val hour = Instant.ofEpochMilli(now).atZone(Time.zone()).hour

    // With the meds field on, a check-in is only saved once meds are ticked.
    fun save(energyPick: Int, moodPick: Int, option: Boolean = false) {
        // Zero means "not picked yet". Both picks must be set, and with meds on, only the meds row
        // (option = true) gets past this check.
        if (energyPick == 0 || moodPick == 0 || (meds && !option)) return
        Feel.tap()
        // A blank or whitespace-only note is stored as null, so "   " saves no note.
        store.checkin(energyPick, moodPick, note.takeUnless { it.isBlank() })
        // Only energy 1 and 3 get their own message. Any other pick, such as 2, gets the neutral
        // one.
        app.toast(
            when (energyPick) { 1 -> "Gentle day. Mo will keep it small."; 3 -> "Good energy. Hard things first?"; else -> "Thanks. Today is shaped around that." },
        )
    }

    MoCard(topPadding = 8.dp) {
                MoLabel("CHECK-IN")
                Spacer(Modifier.height(6.dp))
                Text(
                    if (hour < 13) "How are you?" else "How's today?",
                    color = c.ink,
                    fontFamily = moFontFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text("Just a tap or two. Mo shapes today around it.", color = c.sub, fontFamily = moFontFamily, fontSize = 14.sp)
                Spacer(Modifier.height(14.dp))
                MoLabel("ENERGY / TODAY")
                Spacer(Modifier.height(8.dp))
                ThreeTap(energyOptions, energy, c) { energy = it }
                Spacer(Modifier.height(14.dp))
                MoLabel("MOOD")
                Spacer(Modifier.height(8.dp))
                ThreeTap(moodOptions, mood, c) { mood = it }
                Spacer(Modifier.height(12.dp))
                MoField(
                    value = note,
                    onValueChange = { note = it },
                    label = "Anything to share? (optional)",
                )
                if (meds) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { save(energy, mood, true) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(22.dp).clip(RoundedCornerShape(6.dp)).border(2.dp, c.line, RoundedCornerShape(6.dp)),
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Meds taken today?", color = c.ink, fontFamily = moFontFamily, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            Text("Optional. Leave it unticked to keep the aid to yourself.", color = c.sub, fontFamily = moFontFamily, fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // With meds on, this button is always disabled, so the meds row is the only way to
                // save.
                MoBtn(
                    text = "Save check-in",
                    onClick = { save(energy, mood) },
                    disabled = energy == 0 || mood == 0 || meds,
                )
            }
}
