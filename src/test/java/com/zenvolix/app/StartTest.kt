/*
 * Walks onboarding on a fixed 411×891 dp phone: from the first screen, through typing a name, to
 * the main tab. It then checks that the name and the onboarded flag reached the store's settings.
 * down() closes the screen after the test, if one was started.
 */
package com.zenvolix.app

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    private var screen: Screen? = null
    @After fun down() { screen?.close() }

    /** The README's start command runs this: the app's first screen, written to target/screen.png. */
    @Test fun firstStartShowsOnboardingAndFinishingLandsOnTheChosenTab() {
        val s = Screen.start().also { screen = it }
        // The screen.png system property overrides the default path. The image is written before
        // any tap.
        s.png(File(System.getProperty("screen.png", "target/screen.png")))
        s.expect("Get started")
        s.click("Get started")
        s.type("Your name", "Ana")
        s.click("Nice to meet you")
        s.click("Continue")
        s.click("Look around first")
        assertTrue(s.app.store.settings.onboarded)
        assertEquals("Ana", s.app.store.settings.name)
        s.expect("Hi Ana")
    }
}
