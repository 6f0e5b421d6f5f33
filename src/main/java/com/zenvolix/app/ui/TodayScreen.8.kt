package com.zenvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvolix.app.Calendar
import com.zenvolix.app.data.MiseStore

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
    // Clip comes before background so the fill follows the 20dp corners; the selected border uses
    // the same shape so the outline matches.
    Column(modifier.heightIn(min = 62.dp).clip(RoundedCornerShape(20.dp))
        .background(if (selected) c.card else c.fill)
        .then(if (selected) Modifier.border(2.dp, c.ink, RoundedCornerShape(20.dp)) else Modifier)
        .pressable({ Feel.tap(); onClick() }, Role.RadioButton, scale = 0.95f).semantics { stateDescription = if (selected) "Selected" else "Not selected" }
        .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        PIcon(icon, size = 24.dp, color = if (selected) c.ink else c.muted, weight = W.FILL)
        Text(label, color = c.ink2, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// Stores the first check-in choice and saves it together with the current second one.
private fun checkinCardPick(choice: Int, choiceState: MutableIntState, otherState: MutableIntState, weeklyMode: Boolean, store: MiseStore, s: AppState, save: MutableState<String>) {
    // The new value is passed straight to the save below rather than read back from the state.
    choiceState.setCheckinIndex(choice)
    // The save takes the first choice and then the second choice, in that order.
    checkinCardSave(weeklyMode, store, s, save, choice, otherState.checkinCardSelected())
}

// Stores the second check-in choice and saves it together with the current first one.
private fun checkinCardPickOther(choice: Int, choiceState: MutableIntState, otherState: MutableIntState, weeklyMode: Boolean, store: MiseStore, s: AppState, save: MutableState<String>) {
    choiceState.setCheckinOtherIndex(choice)
    // The stored first choice goes first, so the pair keeps the same order as in checkinCardPick.
    checkinCardSave(weeklyMode, store, s, save, otherState.checkinCardCount(), choice)
}
