package com.zenvolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvolix.app.data.MiseStore
import java.time.LocalTime

@Composable
private fun CheckinCard(store: MiseStore, state: AppState, editable: Boolean) {
    val c = LocalMoColors.current
    val checkin = state.today?.checkin()
    // Keyed on nothing, so these start from the stored check-in only on first composition and
    // later changes to state.today don't reset them. With no check-in both scales start at 2.
    val batteryState = remember { mutableIntStateOf(checkin?.battery ?: 2) }
    val moodState = remember { mutableIntStateOf(checkin?.mood ?: 2) }
    val noteState = remember { mutableStateOf(checkin?.medNote.orEmpty()) }
    // Read once, so the greeting doesn't switch at 14:00 while the card stays on screen.
    val hour = remember { LocalTime.now().hour }

    // The note is read at call time, so a tile tap also saves whatever meds time is typed.
    fun save(battery: Int, mood: Int, explicit: Boolean) {
        store.checkin(battery, mood, noteState.value, explicit)
    }

    MoCard {
        Text(
            if (hour < 14) "Good morning! How's your battery?" else "How's your battery?",
            style = T.h3, color = c.ink
        )
        Text("Two taps. Mo shapes today around how you actually are.", color = c.muted, fontSize = 15.sp)
        FieldLabel("Energy")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(Triple(1, "BatteryLow", "Low"), Triple(2, "BatteryMedium", "Okay"), Triple(3, "BatteryFull", "Charged")).forEach { (v, ico, label) ->
                CheckTile(ico, label, batteryState.intValue == v, Modifier.weight(1f)) {
                    batteryState.intValue = v
                    // A tap saves at once, but only while the other scale holds a value above
                    // zero.
                    if (moodState.intValue > 0) save(v, moodState.intValue, true)
                }
            }
        }
        FieldLabel("Mood")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(Triple(1, "SmileySad", "Rough"), Triple(2, "SmileyMeh", "Fine"), Triple(3, "Smiley", "Bright")).forEach { (v, ico, label) ->
                CheckTile(ico, label, moodState.intValue == v, Modifier.weight(1f)) {
                    moodState.intValue = v
                    if (batteryState.intValue > 0) save(batteryState.intValue, v, true)
                }
            }
        }
        if (editable) {
            // Optional meds time next to an explicit Save that commits the check-in.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Edits stay local until a tile tap or Save.
                TimeField(
                    "Meds taken at (optional, private)", noteState.value.ifBlank { "" }, { noteState.value = it },
                    Modifier.weight(1f)
                )
                MoButton("Save", { save(batteryState.intValue, moodState.intValue, true) }, kind = Btn.PRIMARY,
                    enabled = batteryState.intValue > 0 && moodState.intValue > 0)
            }
        }
    }
}
