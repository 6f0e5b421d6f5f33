package com.zenvolix.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour set used by a nudge card.
 */
data class NudgeTone(val nc: Color, val nc2: Color, val soft: Color, val ink: Color)
