/*
 * Maps UI roles to icon glyph name strings, so callers name a role rather than a glyph. Several
 * roles share a glyph: back and left, right and chevron, and now and clock.
 */
package com.zenvolix.app.ui

// Icon glyph names.
object I {
    val now = "Clock"
    val day = "CalendarCheck"
    val plus = "Plus"
    val shelf = "BookmarkSimple"
    val you = "User"
    val check = "Check"
    val x = "X"
    val back = "CaretLeft"
    val left = "CaretLeft"
    val right = "CaretRight"
    val chevron = "CaretRight"
    val play = "Play"
    val pause = "Pause"
    val up = "CaretUp"
    val down = "CaretDown"
    val edit = "PencilSimple"
    val calendar = "CalendarBlank"
    val bolt = "Lightning"
    val sun = "Sun"
    val moon = "Moon"
    val clock = "Clock"
    val leaf = "Leaf"
    val arrow = "ArrowRight"
    val sync = "ArrowsClockwise"
    val lock = "Lock"
    val bell = "Bell"
    val mic = "Microphone"
    val grow = "ArrowsOutSimple"
    val inbox = "Tray"
}
