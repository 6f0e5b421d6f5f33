/*
 * Renders a sign-in form that offers a Google button, an email route that sends a one-time code
 * and then verifies it, or only a note when sync reports itself unavailable. AuthForm keeps a
 * saveable step string ("start" or "code") with the email and code text, and runs every network
 * action through runAuth, which sets busy, clears err and shows any thrown message. One launched
 * effect asks the backend whether Google sign-in is offered and caches a definite answer in shared
 * preferences. A second effect counts down the resend cooldown, and GoogleButton draws its logo
 * from path data laid out in a 48-unit box.
 */
package com.zenvolix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zenvolix.app.sync.SyncStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Sign-in & account: Google, or email → one-time code → in.

private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

// The four-part Google "G" from the brand mark, preserved in its own colors.
private val GOOGLE_G: List<Pair<Color, String>> = listOf(
    Color(0xFFFFC107) to "M43.6 20.5H42V20H24v8h11.3C33.7 32.7 29.3 36 24 36c-6.6 0-12-5.4-12-12s5.4-12 12-12c3.1 0 5.8 1.2 7.9 3.1l5.7-5.7C34.6 6.1 29.6 4 24 4 12.9 4 4 12.9 4 24s8.9 20 20 20 20-8.9 20-20c0-1.3-.1-2.4-.4-3.5z",
    Color(0xFFFF3D00) to "M6.3 14.7l6.6 4.8C14.7 15.1 19 12 24 12c3.1 0 5.8 1.2 7.9 3.1l5.7-5.7C34.6 6.1 29.6 4 24 4 16.3 4 9.7 8.3 6.3 14.7z",
    Color(0xFF4CAF50) to "M24 44c5.2 0 9.9-2 13.4-5.2l-6.2-5.2C29.2 35.1 26.7 36 24 36c-5.2 0-9.7-3.3-11.3-8l-6.5 5C9.5 39.6 16.2 44 24 44z",
    Color(0xFF1976D2) to "M43.6 20.5H42V20H24v8h11.3c-.8 2.2-2.2 4.2-4.1 5.6l6.2 5.2C37 39.2 44 34 44 24c0-1.3-.1-2.4-.4-3.5z",
)

/**
 * Sign in to Mo. Google first (on by default); email is a quick alternative revealed on
 * demand.
 */
@Composable
fun AuthForm(onDone: () -> Unit = {}) {
    val app = LocalApp.current
    val c = Mo.c
    val sync = app.app.sync
    // Collected as state so that a change of status, such as to UNAVAILABLE, recomposes the form
    // and moves it between the note and the form.
    val syncState by sync.state.collectAsState()
    // May be null; sendCode turns that into a user-facing message, and the Google-flag effect
    // simply returns.
    val rawBackend = app.app.syncCloud
    val scope = rememberCoroutineScope()

    // The remembered pieces survive rotation; an in-flight request does not.
    var step by rememberSaveable { mutableStateOf("start") }
    // Email and code are held as State objects because verifyAndAdopt receives the holders
    // themselves, not snapshot strings.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState
    // busy, err and cool use plain remember, so after rotation the spinner, error and resend
    // countdown all start fresh while step, email and code come back.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var cool by remember { mutableIntStateOf(0) }
    // Re-send cooldown: one tick a second, only while there's something to count down.
    LaunchedEffect(cool) {
        // The effect is keyed on cool, so each decrement restarts it: setting cool to 60 gives 60
        // one-second ticks, and at 0 the guard stops the chain.
        if (cool > 0) {
            delay(1000)
            cool -= 1
        }
    }

    val context = LocalContext.current
    // Private preferences file; a missing "google" key reads as true, so a first run offline still
    // shows the Google button.
    val prefs = remember { context.getSharedPreferences("mo.auth", Context.MODE_PRIVATE) }
    // Cache the last-known answer so offline still defaults to Google.
    var google by remember { mutableStateOf(prefs.getBoolean("google", true)) }
    // Email is a quick alternative, not the default: Google leads, email tucks behind a link.
    var showEmail by rememberSaveable { mutableStateOf(false) }

    fun runAuth(block: suspend () -> Unit) {
        // busy is set before the coroutine starts, so buttons that check busy are disabled on the
        // next frame rather than after the request begins.
        busy = true
        err = null
        // Any Exception becomes the error text, with a fixed fallback when its message is null;
        // finally clears busy on success and failure alike.
        scope.launch { try { block() } catch (e: Exception) { err = e.message ?: "Something went wrong." } finally { busy = false } }
    }

    // Ask the backend, and cache the answer so offline still defaults to Google. Only a definite
    // answer changes it; null (offline / error) keeps the cached value.
    LaunchedEffect(rawBackend) {
        // Either a missing backend or a null answer leaves the cached flag as it is; keying on
        // rawBackend reruns the check when the backend instance changes.
        val b = rawBackend ?: return@LaunchedEffect
        val live = b.googleEnabled() ?: return@LaunchedEffect
        // Writes only on a real change, which avoids a redundant preferences write on every
        // launch.
        if (live != google) {
            google = live
            prefs.edit().putBoolean("google", live).apply()
        }
    }

    // Never set up → an honest note instead of an inert form. Sync stays local-only.
    if (syncState.status == SyncStatus.UNAVAILABLE) {
        // Everything above still runs on this path; the early return only skips building the form.
        Text("Accounts aren't set up in this build, so Mo keeps everything on this device.",
            color = c.muted, fontSize = 15.sp)
        return
    }

    fun sendCode() = runAuth {
        val em = email.trim()
        if (!EMAIL.matches(em)) throw Exception("Enter a valid email address.")
        val b = rawBackend ?: throw Exception("Connecting… try again in a moment.")
        b.sendCode(em)
        // The cooldown and the move to the code step happen only after sendCode returns; a throw
        // leaves the user on the current step with the error shown.
        cool = 60
        step = "code"; code = ""
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (step == "start") {
            if (google) {
                GoogleButton(enabled = !busy, onClick = { runAuth { signInAndAdopt(app, context, sync, onDone) } })
                // Once tapped, showEmail stays true for the saved state, so the link does not come
                // back after rotation.
                if (!showEmail) MoButton("Use email instead", { showEmail = true }, Modifier.align(Alignment.CenterHorizontally), kind = Btn.QUIET, small = true)
            }

            // Email never competes visually: only shown when there's no Google, or on demand.
            if (!google || showEmail) {
                // The "or with email" divider appears only when both methods are on screen.
                if (google) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f).height(1.dp).background(c.line))
                        Text("or with email", color = c.faint, style = T.tiny)
                        Box(Modifier.weight(1f).height(1.dp).background(c.line))
                    }
                }
                MoInput(email, { email = it }, label = "Email", placeholder = "you@example.com",
                    keyboard = KeyboardType.Email, imeAction = ImeAction.Go, onDone = ::sendCode)
                MoButton(label = if (busy) "Sending…" else "Continue with email", onClick = ::sendCode,
                    fill = true, big = true, trailing = if (busy) null else I.arrow,
                    enabled = !busy && email.isNotBlank(), kind = if (google) Btn.GHOST else Btn.PRIMARY)
                Text("We'll email you a sign-in code. New here? That creates your account. No password needed.",
                    color = c.muted, style = T.tiny, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
        } else {
            // The code step.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Tile(I.inbox, c.ink)
                Column(verticalArrangement = Arrangement.Top) {
                    Text("Check your email", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(buildAnnotatedString {
                        append("We sent a code to ")
                        // Shows the trimmed address, the same one sendCode sent to.
                        withStyle(SpanStyle(color = c.ink, fontWeight = FontWeight.Bold)) { append(email.trim()) }
                        append(". It can take a minute; check spam too.")
                    }, color = c.muted, fontSize = 15.sp)
                }
            }
            // Non-digits are dropped and the length is capped at 10, so pasting "123-456" gives
            // "123456", which is enough to enable Verify (six or more digits).
            MoInput(code, { code = it.filter(Char::isDigit).take(10) }, label = "Code from the email",
                placeholder = "••••••••", height = 58.dp,
                textStyle = TextStyle(fontSize = 26.sp, letterSpacing = 0.4.em, fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center),
                keyboard = KeyboardType.NumberPassword)
            MoButton(label = if (busy) "Checking…" else "Verify and continue",
                onClick = { runAuth { verifyAndAdopt(rawBackend, sync, emailState, codeState, onDone) } },
                fill = true, big = true, enabled = !busy && code.length >= 6, kind = Btn.PRIMARY)
            Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()) {
                MoButton(if (cool > 0) "Send again in ${cool}s" else "Send a new code",
                    { if (cool == 0 && !busy) sendCode() }, kind = Btn.QUIET, small = true, enabled = cool == 0 && !busy)
                // Going back clears the code and error but keeps the typed email and any running
                // cooldown.
                MoButton("Use a different email", { step = "start"; err = null; code = "" }, kind = Btn.QUIET, small = true)
            }
        }

        if (busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = c.coral)
        err?.let {
            Text(it, color = c.plum, fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(c.plumSoft)
                    .semantics { liveRegion = LiveRegionMode.Polite }.padding(horizontal = 13.dp, vertical = 10.dp))
        }
    }
}

// Google-styled sign-in pill: white, outlined, with the four-colour "G".
@Composable
private fun GoogleButton(enabled: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is 50 percent of the height, which makes the pill ends; the border is
    // black at alpha 31 of 255, about 12 percent.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .shadow(6.dp, RoundedCornerShape(50))
            .clip(RoundedCornerShape(50)).background(Color.White)
            .border(1.dp, Color(0, 0, 0, 31), RoundedCornerShape(50))
            .pressable(onClick, enabled = enabled, label = "Continue with Google")
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(20.dp)) {
            // The path data uses a 48-unit box, so s maps it onto the canvas: a 20.dp canvas at
            // density 3 is 60px, giving s = 1.25.
            val s = size.minDimension / 48f
            // Paths are drawn in list order, each later part painting over any overlap with
            // earlier ones, and all four are parsed again on every draw.
            GOOGLE_G.forEach { (color, d) ->
                val path = PathParser().parsePathString(d).toPath()
                // Scaling about Offset.Zero keeps the path origin at the canvas's top-left corner,
                // so no extra translation is needed.
                withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawPath(path, color) }
            }
        }
        Text("Continue with Google", fontSize = 17.sp, color = Color(0xFF1F1F1F),
            fontWeight = FontWeight.SemiBold)
    }
}
