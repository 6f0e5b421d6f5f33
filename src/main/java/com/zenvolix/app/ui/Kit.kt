package com.zenvolix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvolix.app.data.Care
import com.zenvolix.app.data.Item
import com.zenvolix.app.data.Meals
import com.zenvolix.app.data.Replies
import com.zenvolix.app.data.Time
import kotlinx.coroutines.delay

/** The palette tokens, in the order LightMo and DarkMo list them. */
class MoColors(
    val dark: Boolean,
    val bg: Color, val card: Color, val sunk: Color,
    val fill: Color, val field: Color,
    val ink: Color, val ink2: Color, val muted: Color, val faint: Color,
    val line: Color, val line2: Color,
    val coral: Color, val coralInk: Color, val coralDeep: Color, val coralSoft: Color, val onCoral: Color, val coralWash: Color,
    val amber: Color, val amberInk: Color, val amberSoft: Color,
    val green: Color, val greenInk: Color, val greenSoft: Color,
    val pine: Color, val pineSoft: Color,
    val plum: Color, val plumSoft: Color,
    val gold: Color, val goldSoft: Color,
    val success: Color, val onInk: Color, val scrim: Color,
) {
    /** Secondary text. */
    val sub: Color get() = ink2
}

/** Now, re-read every [everyMs]. */
@Composable
fun rememberNow(everyMs: Long): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(everyMs) {
        while (true) { delay(everyMs); now = System.currentTimeMillis() }
    }
    return now
}

/** Clickable with a press scale. */
fun Modifier.pressable(onClick: () -> Unit, role: Role = Role.Button, enabled: Boolean = true, label: String? = null, scale: Float = 0.96f): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    graphicsLayer { if (pressed) { scaleX = scale; scaleY = scale } }
        .clickable(source, null, enabled = enabled, onClickLabel = label, role = role, onClick = onClick)
}

@Composable
fun MoButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: Btn = Btn.PRIMARY,
    small: Boolean = false,
    big: Boolean = false,
    slim: Boolean = false,
    fill: Boolean = false,
    icon: String? = null,
    trailing: String? = null,
    weight: W = W.BOLD,
    enabled: Boolean = true,
) {
    val c = Mo.c
    val (bg, fg) = when (kind) {
        Btn.ACCENT -> c.coral to c.onCoral
        Btn.PRIMARY -> c.ink to c.onInk
        Btn.TIDE -> c.pine to Color.White
        Btn.GHOST -> c.fill to c.ink
        Btn.SOFT_CORAL -> c.coralSoft to c.coralInk
        Btn.QUIET -> Color.Transparent to c.muted
        Btn.DANGER -> c.plumSoft to c.plum
    }
    val h = if (small) 36.dp else if (slim) 40.dp else if (big) 56.dp else 48.dp
    Button(
        onClick = { Feel.tap(); onClick() },
        modifier = (if (fill) modifier.fillMaxWidth() else modifier).heightIn(min = h),
        enabled = enabled,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg,
            disabledContainerColor = bg.copy(alpha = bg.alpha * 0.5f), disabledContentColor = fg.copy(alpha = 0.5f)),
        contentPadding = PaddingValues(horizontal = if (small) 14.dp else 20.dp, vertical = 0.dp),
    ) {
        if (icon != null) { PIcon(icon, weight, if (small) 16.dp else 18.dp, fg); Spacer(Modifier.width(8.dp)) }
        Text(label, style = if (small) T.buttonSm else T.button)
        if (trailing != null) { Spacer(Modifier.width(8.dp)); PIcon(trailing, weight, if (small) 16.dp else 18.dp, fg) }
    }
}

@Composable
fun MoCard(
    modifier: Modifier = Modifier,
    elevation: Dp = 1.dp,
    padding: Dp = 18.dp,
    spacing: Dp = 12.dp,
    topPadding: Dp = padding,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Mo.c.card, shadowElevation = elevation) {
        Column(Modifier.padding(start = padding, end = padding, top = topPadding, bottom = padding),
            verticalArrangement = Arrangement.spacedBy(spacing), content = content)
    }
}

@Composable
fun Hairline(inset: Dp = 0.dp) {
    Box(Modifier.padding(start = inset).fillMaxWidth().height(1.dp).background(Mo.c.line))
}

@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier, style = T.eyebrow, color = Mo.c.muted)
}

@Composable
fun SpeechBubble(text: String, modifier: Modifier = Modifier, tail: Boolean = false) {
    val c = Mo.c
    Text(text, modifier.clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, if (tail) 4.dp else 18.dp))
        .background(c.card).padding(horizontal = 14.dp, vertical = 10.dp), style = T.small, color = c.ink)
}

@Composable
fun MoSays(mood: MoMood, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        MoFace(56.dp, mood)
        SpeechBubble(text, Modifier.weight(1f, fill = false), true)
    }
}

@Composable
fun MoList(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Mo.c.card), content = content)
}

@Composable
fun Tile(icon: String, color: Color, filled: Boolean = false) {
    Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(if (filled) color else color.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center) {
        PIcon(icon, if (filled) W.FILL else W.REGULAR, 22.dp, if (filled) Color.White else color)
    }
}

@Composable
fun TaskIcon(item: Item, size: Dp) {
    val color = areaColor(item.area)
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(color.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center) {
        PIcon(glyphIcon(itemGlyph(item)), W.FILL, size * 0.55f, color)
    }
}

@Composable
fun MoInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null,
    height: Dp = 52.dp,
    textStyle: TextStyle = T.body,
    contentDescription: String? = label ?: placeholder,
) {
    val c = Mo.c
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label != null) Text(label, style = T.label, color = c.muted)
        BasicTextField(
            value, onValueChange,
            Modifier.fillMaxWidth().heightIn(min = height).clip(RoundedCornerShape(14.dp)).background(c.field)
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
            textStyle = textStyle.merge(TextStyle(color = c.ink)),
            singleLine = true,
            cursorBrush = SolidColor(c.coral),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = imeAction),
            keyboardActions = KeyboardActions { onDone?.invoke() },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) Text(placeholder, style = textStyle, color = c.faint)
                    inner()
                }
            },
        )
    }
}

/** A time as HH:MM. */
@Composable
fun TimeField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    MoInput(value, { t -> onChange(t.filter { it.isDigit() || it == ':' }.take(5)) }, modifier,
        label = label, placeholder = "HH:MM", keyboard = KeyboardType.Number)
}

@Composable
fun MoSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = Mo.c
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = T.h2, color = c.ink)
            Box(Modifier.size(36.dp).clip(CircleShape).background(c.fill).pressable(onClose, label = "Close"),
                contentAlignment = Alignment.Center) { PIcon(I.x, W.BOLD, 16.dp, c.muted) }
        }
        content()
    }
}

/** The ring timer: a track, the time left as an arc, and the digits inside. */
@Composable
fun TimerRing(
    progress: Float,
    size: Dp,
    time: String,
    sub: String,
    state: RingState,
    modifier: Modifier = Modifier,
    color: Color = Mo.c.coral,
    fullScreen: Boolean = false,
) {
    val c = Mo.c
    val hue = when (state) { RingState.OVER -> c.amber; RingState.DONE -> c.green; else -> color }
    Box(modifier.size(size).semantics(mergeDescendants = true) { contentDescription = "$time $sub" }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val w = this.size.minDimension * 0.07f
            val tl = Offset(w / 2, w / 2)
            val sz = Size(this.size.width - w, this.size.height - w)
            drawArc(c.line2, 0f, 360f, false, tl, sz, style = Stroke(w))
            drawArc(hue, -90f, 360f * progress.coerceIn(0f, 1f), false, tl, sz, style = Stroke(w, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(time, color = c.ink, fontSize = (size.value * if (fullScreen) 0.2f else 0.22f).sp, textAlign = TextAlign.Center)
            Text(sub, color = c.muted, fontSize = (size.value * 0.07f).coerceAtLeast(10f).sp)
        }
    }
}

/**
 * The care reminders due now (a missed meal, water, a walk during focus, a memory for today) as a
 * nudge card; true while one shows.
 */
@Composable
fun Reminders(now: Long, compact: Boolean = false): Boolean {
    val app = LocalApp.current
    val store = app.store
    val s = store.settings
    var later by remember { mutableStateOf(setOf<String>()) }
    val care = Care.of(s)
    val run = store.running
    val streakMin = Care.focusStreakMs(store.sessions, now.toDouble(), care.lastWalk ?: 0.0) / 60_000.0
    val today = Time.dayKey(now)
    val due = listOfNotNull(
        Meals.missed(s, now)?.let { Reminder.Meal(it, run != null, streakMin) },
        if (care.water && Care.awake(s, now) && now - (care.lastWater ?: 0.0) >= care.waterEveryHours * 3_600_000)
            Reminder.Water(care.lastWater) else null,
        if (run != null && run.pausedAt == null && care.walk && streakMin >= care.walkAfterMin) Reminder.Walk(streakMin) else null,
        store.memories.firstOrNull { (it.remindOn ?: "9999") <= today }?.let { Reminder.Memo(it) },
    ).filter { it::class.simpleName !in later }
    val r = due.firstOrNull() ?: return false
    val key = r::class.simpleName ?: ""
    fun reply(action: String, ref: String?) = { Replies.apply(store, action, ref); Unit }
    val laterAction = NudgeAction("Later", leave = Leave.LATER) { later = later + key }
    when (r) {
        is Reminder.Meal -> NudgeCard(NudgeKind.MEAL, "${r.meal.name}?",
            "${r.meal.name} was at ${r.meal.time}. Eaten yet?",
            listOf(NudgeAction("I ate", primary = true, run = reply(Replies.ATE, r.meal.id)), laterAction), compact)
        is Reminder.Water -> NudgeCard(NudgeKind.WATER, "Sip of water?", "A few gulps now, and the next one waits.",
            listOf(NudgeAction("Had some", primary = true, run = reply(Replies.WATER, null)), laterAction), compact)
        is Reminder.Walk -> NudgeCard(NudgeKind.WALK, "Time for a walk?",
            "That's ${r.streakMin.toInt()} minutes of focus. Five minutes on your feet; Mo pauses the timer.",
            listOf(NudgeAction("Take a walk", primary = true, run = reply(Replies.WALK, null)), laterAction), compact)
        is Reminder.Memo -> NudgeCard(NudgeKind.MEMORY, r.memory.subject, r.memory.detail,
            listOf(NudgeAction("Got it", primary = true, run = reply(Replies.GOT_IT, r.memory.id))), compact)
    }
    return true
}
