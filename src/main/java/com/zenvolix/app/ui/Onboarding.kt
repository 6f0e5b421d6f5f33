/*
 * Runs the first-run onboarding as a small state machine. A saveable step key and a saveable stack
 * of earlier steps decide which screen is drawn. The welcome screen branches into either the full
 * flow (name, day, optional account, start) or a sign-in-only flow (account, start), and the
 * account step appears only when sync is not UNAVAILABLE. Moving forward pushes history and back
 * pops it. finish writes every choice to the store in one setSettings call and then switches tab,
 * while ShapeRow draws each selectable row on the day step.
 */
package com.zenvolix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.zenvolix.app.sync.SyncStatus

import kotlin.math.min

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * Presets offered on the day step. finish matches shapeId against id and copies that preset's wake
 * and sleep strings unless custom times were chosen; the owl sleep time falls after midnight.
 */
private val SHAPES = listOf(
    Shape("early", "Early bird", "Up around 6:30, lights out 22:30", I.sun, "06:30", "22:30"),
    Shape("regular", "Pretty regular", "Up around 8, sleep around 23:30", I.clock, "08:00", "23:30"),
    Shape("owl", "Night owl", "Up around 10, asleep after 1:30", I.moon, "10:00", "01:30"),
)

/** First-run flow: welcome, name, day shape, optional account, first plan. */
@Composable
fun Onboarding(d: JsonObject) {
    val app = LocalApp.current
    val store = app.store
    val c = Mo.c

    // Current screen key, one of "hello", "name", "day", "account" or "start"; saved so it
    // survives recreation.
    val step = rememberSaveable { mutableStateOf("hello") }
    // Stack of previously shown steps; listSaver stores it as a plain list and restores it as a
    // snapshot list so pushes and pops trigger recomposition.
    val history = rememberSaveable(saver = listSaver({ it.toList() }, { it.toMutableStateList() })) { mutableStateListOf<String>() }
    // Seeded from stored settings, so a repeat run starts with the saved name.
    val name = rememberSaveable { mutableStateOf(store.settings.name) }
    // Shape the day
    val shapeId = rememberSaveable { mutableStateOf("regular") }
    // When true, the user's own wake and sleep times win over the preset in finish.
    val custom = rememberSaveable { mutableStateOf(false) }
    // wake and sleep are seeded from settings and only reach finish when custom is on or shapeId
    // matches no preset.
    val wake = rememberSaveable { mutableStateOf(store.settings.wake) }
    val sleep = rememberSaveable { mutableStateOf(store.settings.sleep) }
    // Optional account: from the welcome screen it leads the flow (sign in
    // first); mid-flow it stays a quiet skippable step
    val signInOnly = rememberSaveable { mutableStateOf(false) }
    // Recomposes whenever sync status or the signed-in user changes.
    val sync by app.app.sync.state.collectAsState()
    val accountAvailable = sync.status != SyncStatus.UNAVAILABLE
    // Order of the steps after hello; for example, with sync available the full flow is name, day,
    // account, start (4 steps), and without it name, day, start (3 steps).
    val flow: List<String> = if (signInOnly.value) listOf("account", "start")
    else listOf("name", "day") + (if (accountAvailable) listOf("account") else emptyList()) + "start"

    // Pushing the current step before switching is what lets back return here.
    fun go(target: String) { Feel.tap(); history.add(step.value); step.value = target }
    // Advances to the next flow entry, clamped to the last; on "start" it reselects "start", and a
    // step missing from flow (indexOf -1) goes to flow[0].
    fun next() { go(flow[min(flow.indexOf(step.value) + 1, flow.size - 1)]) }
    fun back() {
        // With an empty history there is nowhere to return, so nothing changes.
        val prev = history.removeLastOrNull() ?: return
        step.value = prev
        // Leaving sign-in-only mode on the welcome screen lets "Get started" rebuild the full
        // flow.
        if (prev == "hello") signInOnly.value = false
    }
    // The name is trimmed before saving, and a blank name is saved as such because Skip on the
    // name step bypasses the check.
    fun finish(toToday: Boolean) {
        val shape = SHAPES.firstOrNull { it.id == shapeId.value }
        store.setSettings(mapOf(
            "onboarded" to true,
            "name" to name.value.trim(),
            "wake" to if (custom.value || shape == null) wake.value else shape.wake,
            "sleep" to if (custom.value || shape == null) sleep.value else shape.sleep,
        ))
        // TODAY when the user picked a plan, NOW otherwise.
        app.go(if (toToday) Tab.TODAY else Tab.NOW)
    }

    // once signed in on the account step, move on by itself
    val user = sync.user
    // Keyed on both step and user, so it reruns after sign-in completes and also when the account
    // step is entered while already signed in, including via back, which moves straight on again.
    LaunchedEffect(step.value, user) {
        if (step.value == "account" && sync.user != null) next()
    }

    // On the welcome screen the handler is disabled, so the system back behaviour applies there.
    BackHandler(enabled = step.value != "hello") { back() }

    // Takes the first whitespace-separated word, e.g. "  Ana Lee " gives "Ana"; a blank name
    // yields an empty word, which the greetings check before using it.
    val firstName = name.value.trim().split(Regex("\\s+")).firstOrNull() ?: ""

    // The welcome screen has no progress bar or back button; only steps in flow get them.
    if (step.value == "hello") {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp)
                .padding(top = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            MoFace(150.dp, MoMood.WAVE)
            Text("Hi, I'm Mo.", fontSize = 34.sp, fontWeight = FontWeight.Bold, color = c.ink, letterSpacing = (-0.022).em)
            Text(
                "One thing at a time, a tiny first step, and a timer you can actually see.",
                fontSize = 18.sp, lineHeight = 25.sp, color = c.muted, textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 320.dp).padding(bottom = 4.dp),
            )
            // Clears sign-in-only mode before moving, so flow starts at "name".
            MoButton("Get started", { signInOnly.value = false; go("name") }, Modifier.widthIn(max = 420.dp), icon = I.arrow, big = true, fill = true)
            // The flag is set before go, so the flow shrinks to account then start.
            MoButton(
                "I already have an account", { signInOnly.value = true; go("account") },
                Modifier.widthIn(max = 420.dp), Btn.GHOST, fill = true,
            )
        }
    } else {
        val total = flow.size
        // Position in flow drives both bar and counter; e.g. "day" in a 4-step flow gives i = 1,
        // so the bar animates to 2/4 = 0.5 over 500 ms and the counter reads 2/4.
        val i = flow.indexOf(step.value)
        val prog by animateFloatAsState((i + 1f) / total, tween(500), label = "prog")

        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same back() as the system gesture, so both pop the same history.
                Box(
                    Modifier.size(44.dp).pressable(onClick = { back() })
                        .semantics { contentDescription = "Back" },
                    contentAlignment = Alignment.Center,
                ) {
                    PIcon(I.back, W.BOLD, 20.dp, c.ink2)
                }
                // progress bar
                Box(Modifier.weight(1f).height(6.dp).clip(CircleShape).background(c.fill)) {
                    // The coral fill takes the animated fraction of the track width.
                    Box(Modifier.fillMaxWidth(prog).fillMaxHeight().clip(CircleShape).background(c.coral))
                }
                Text(
                    "${i + 1}/$total", color = c.faint, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    style = TextStyle(fontFeatureSettings = T.TNUM),
                )
            }

            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when (step.value) {
                    "account" -> {
                        // Tone and wording depend on whether the user came to sign in or reached
                        // this step mid-flow.
                        MoSays(
                            if (signInOnly.value) MoMood.HAPPY else MoMood.WOW,
                            if (signInOnly.value) "Welcome back! Sign in and I'll bring your stuff over."
                            else "Want your stuff on every device? Save it with an account. Just your email, no password needed.",
                        )
                        MoCard { AuthForm() }
                        // once signed in, the effect above moves on by itself
                        if (!signInOnly.value) {
                            // Only shown mid-flow; in sign-in-only mode the user must sign in or
                            // go back.
                            MoButton(
                                "Skip, just use this device", { next() },
                                Modifier.align(Alignment.CenterHorizontally), Btn.QUIET, small = true,
                            )
                        }
                    }
                    "name" -> {
                        // focus the name field so the keyboard comes up
                        val nameFocus = remember { FocusRequester() }
                        // Runs once each time the name step enters composition; runCatching
                        // discards any exception from requestFocus so a failed focus cannot crash
                        // the screen.
                        LaunchedEffect(Unit) {
                            delay(300)  // short pause before focusing
                            runCatching { nameFocus.requestFocus() }
                        }
                        MoSays(MoMood.WAVE, "Hey, I'm Mo! I help you actually start things. What should I call you?")
                        // Keyboard Next only advances with a non-blank name, matching the main
                        // button.
                        MoInput(
                            name.value, { name.value = it }, Modifier.focusRequester(nameFocus),
                            placeholder = "Your name", height = 60.dp,
                            textStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                            imeAction = ImeAction.Next,
                            onDone = { if (name.value.isNotBlank()) next() },
                            contentDescription = "Your name",
                        )
                        MoButton("Nice to meet you", { next() }, icon = I.arrow, big = true, fill = true, enabled = name.value.isNotBlank())
                        // Advances even with a blank name.
                        MoButton("Skip", { next() }, Modifier.align(Alignment.CenterHorizontally), Btn.QUIET, small = true)
                    }
                    "day" -> {
                        MoSays(
                            MoMood.HAPPY,
                            "${if (firstName.isNotEmpty()) "Nice to meet you, $firstName! " else ""}" +
                                "When does your day usually run? I'll time notifications around it.",
                        )
                        MoList {
                            // A preset shows as selected only when custom is off and its id
                            // matches; idx > 0 draws a divider above every row but the first.
                            SHAPES.forEachIndexed { idx, s ->
                                ShapeRow(s.label, s.sub, s.icon, !custom.value && shapeId.value == s.id, idx > 0,
                                    onClick = { shapeId.value = s.id; custom.value = false })
                            }
                            // Choosing custom leaves shapeId as it was, so turning custom off
                            // again by tapping a preset simply selects that preset.
                            ShapeRow(
                                "It's complicated", "Set my own times", I.edit,
                                selected = custom.value, divider = true,
                                onClick = { custom.value = true },
                            )
                        }
                        if (custom.value) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                // Edits persist in wake and sleep even after switching back to a
                                // preset, but finish ignores them then.
                                TimeField("I usually wake", wake.value, { wake.value = it }, Modifier.weight(1f))
                                TimeField("and sleep", sleep.value, { sleep.value = it }, Modifier.weight(1f))
                            }
                        }
                        MoButton("Continue", { next() }, icon = I.arrow, big = true, fill = true)
                    }
                    "start" -> {
                        MoSays(
                            MoMood.PROUD,
                            "${if (firstName.isNotEmpty()) "Okay $firstName, " else "Okay, "}" +
                                "let's empty that head. Type everything that's buzzing, one thing per line. Then we pick just one.",
                        )
                        // Settings are saved and the tab switched before the add sheet opens.
                        MoButton(
                            "Plan my day", { Feel.tap(); finish(toToday = true); app.open(Sheet.Add) },
                            icon = I.calendar, weight = W.REGULAR, big = true, fill = true,
                        )
                        MoButton("Look around first", { finish(toToday = false) }, kind = Btn.GHOST, big = true, fill = true)
                    }
                }
            }
        }
    }
}

/**
 * Radio-style row: role RadioButton and the selected semantic expose state to accessibility, a
 * check icon marks the selected row, and the optional hairline sits above it, inset past the icon
 * tile.
 */
@Composable
private fun ShapeRow(label: String, sub: String, icon: String, selected: Boolean, divider: Boolean, onClick: () -> Unit) {
    val c = Mo.c
    Column {
        if (divider) Hairline(inset = 68.dp)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp)
                .clickable(role = Role.RadioButton) { Feel.tap(); onClick() }
                .semantics { this.selected = selected }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Tile(icon, c.coral, true)
            Column(Modifier.weight(1f)) {
                Text(label, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = c.ink)
                Text(sub, fontSize = 15.sp, color = c.muted)
            }
            if (selected) PIcon(I.check, W.BOLD, 20.dp, c.coral)
        }
    }
}
