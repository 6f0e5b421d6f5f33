/*
 * Test driver for the Compose UI: Robolectric builds MainActivity, and the helpers read the merged
 * semantics tree of its compose scene. They act through semantics actions where a node has them
 * and through raw pointer events otherwise. Every action ends in idle(100), so the looper and a
 * fresh frame catch up before the next lookup. Lookups take the last matching node in tree order,
 * and an exact text match wins over a substring match.
 */
package com.zenvolix.app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as a person sees it: MainActivity built by Robolectric, its screen read and tapped. */
class Screen(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val app: MoApplication get() = activity.application as MoApplication
    /**
     * The !! fails the test at once if the activity has no compose scene.
     */
    private val scene get() = activity.composeScene!!

    /** Lets time pass: the main looper runs, then a frame is drawn. */
    fun idle(ms: Long = 0): Screen {
        // Advances the looper clock in three slices of ms / 3 and draws a frame after each, so
        // animations step along. For idle(100) that is 33 ms three times: 99 ms, since the integer
        // division drops the remainder.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 3))
            // render takes nanoseconds, hence uptime in milliseconds times 1_000_000.
            scene.render(SystemClock.uptimeMillis() * 1_000_000)
        }
        shadowOf(Looper.getMainLooper()).idle()
        scene.render(SystemClock.uptimeMillis() * 1_000_000)
        return this
    }

    /**
     * Merged semantics, so a button's label text belongs to the clickable node itself.
     */
    fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * A node's words are its text, its content descriptions and any editable field text, in that
     * order.
     */
    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.words() }
    fun has(text: String) = texts().any { it.contains(text) }
    fun expect(text: String): Screen { check(has(text)) { "no \"$text\" on screen: ${texts()}" }; return this }
    fun node(text: String): SemanticsNode = nodes().lastOrNull { n -> n.words().any { it == text } }
        ?: nodes().lastOrNull { n -> n.words().any { it.contains(text) } }
        ?: error("no \"$text\" on screen: ${texts()}")

    fun click(text: String): Screen {
        // Prefers a clickable node with exactly this text, then one containing it. Failing both,
        // it takes any matching node and taps the centre of its bounds.
        val n = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.words().any { w -> w == text } }
            ?: nodes().lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.words().any { w -> w.contains(text) } }
            ?: node(text)
        val action = n.config.getOrNull(SemanticsActions.OnClick)?.action
        if (action != null) action() else tap(n.boundsInRoot.center)
        return idle(100)
    }

    fun tap(at: Offset): Screen {
        scene.sendPointerEvent(PointerEventType.Press, at)
        scene.sendPointerEvent(PointerEventType.Release, at)
        return idle(100)
    }

    /** Types into the field that shows [field] (its label, placeholder or text). */
    fun type(field: String, text: String): Screen {
        // Only nodes that accept SetText are searched. Their merged words include the label or
        // placeholder, so a field is found by what it shows.
        val n = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && it.words().any { w -> w.contains(field) } }
            ?: error("no field \"$field\": ${texts()}")
        n.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        return idle(100)
    }

    /** Scrolls the page until [text] sits near the top. */
    fun scrollTo(text: String): Screen {
        // Scrolls the first scrollable node by the gap between the target's top and 200 px. Bounds
        // are in pixels, so the target ends up 200 px below the top of the root.
        val scroller = nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        scroller.config[SemanticsActions.ScrollBy].action!!(0f, node(text).boundsInRoot.top - 200f)
        return idle(100)
    }

    /**
     * onBackPressed is deprecated but still routes the back press through the activity.
     */
    fun back(): Screen { @Suppress("DEPRECATION") activity.onBackPressed(); return idle(100) }

    fun png(file: File): File {
        idle()
        file.parentFile?.mkdirs()
        // A fresh frame is rendered and encoded as PNG. The idle above lets pending work draw
        // first.
        file.writeBytes(scene.render(SystemClock.uptimeMillis() * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        return file
    }

    /** Onboarding done with the defaults, landing on Now. */
    fun onboarded(): Screen {
        // Writes the settings onboarding would produce straight into the store, skipping its
        // screens.
        app.store.setSettings(mapOf("onboarded" to true, "name" to "Ana"))
        return idle(100)
    }

    /**
     * Runs the activity through pause, stop and destroy, so the next test starts from a fresh
     * activity.
     */
    fun close() { controller.pause().stop().destroy() }

    companion object {
        /**
         * setup() runs the activity through create, start and resume before the first idle.
         */
        fun start(intent: Intent? = null): Screen =
            Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).idle(100)
    }
}
