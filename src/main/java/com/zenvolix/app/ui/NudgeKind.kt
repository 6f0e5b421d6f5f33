package com.zenvolix.app.ui

/**
 * Which kind of nudge a card represents. Carries the eyebrow label and
 * Mo's mood for the card.
 */
enum class NudgeKind(val eyebrow: String, val mood: MoMood) {
    /**
     * Moods repeat across kinds, so a mood alone can't identify the card's kind.
     */
    MEAL("Fuel check", MoMood.WOW),
    WATER("Water break", MoMood.HAPPY),
    WALK("Move break", MoMood.WAVE),
    MEMORY("You asked me to remind you", MoMood.WAVE),
    NOTIFY("Notifications", MoMood.HAPPY),
}
