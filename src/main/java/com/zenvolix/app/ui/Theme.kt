/*
 * Builds the app theme from two fixed MoColors palettes and picks one from the system dark-mode
 * flag. MoTheme derives a Material color scheme and typography from that palette so Material
 * components match it. It also computes a reduce-motion flag from the calm argument and the system
 * animator scale. Content reads the palette and the flag through LocalMo and LocalReduceMotion.
 */
package com.zenvolix.app.ui

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// Material theme mapped from the MoColors tokens, so Material defaults match them.

val LightMo = MoColors(
    false,
    Color(0xFFF2F2F7), Color.White, Color(0xFFF2F2F7),
    Color(0x1F767680), Color(0x14767680),
    Color(0xFF1C1C1E), Color(0xFF3A3A3C), Color(0xFF8A8A8E), Color(0xFFAEAEB2),
    Color(0x293C3C43), Color(0x4A3C3C43),
    Color(0xFFD84B3E), Color(0xFFC2402F), Color(0xFFB83E33), Color(0xFFFDE9E6), Color.White, Color(0xFFFBE8E6),
    Color(0xFFFF9F0A), Color(0xFFA15C00), Color(0xFFFFF1DC),
    Color(0xFF34C759), Color(0xFF248A3D), Color(0xFFE3F6E8),
    Color(0xFF5F7FA6), Color(0xFFE8EEF6),
    Color(0xFFA04A6C), Color(0xFFF6E6ED),
    Color(0xFFC98A1E), Color(0xFFFBF1DE),
    Color(0xFF34C759), Color.White, Color(0x52000000),
)

/**
 * Arguments are positional and follow LightMo's order, so each value must sit in the matching
 * MoColors constructor slot; inserting or moving one shifts every colour after it.
 */
val DarkMo = MoColors(
    true,
    Color.Black, Color(0xFF1C1C1E), Color(0xFF2C2C2E),
    Color(0x3D767680), Color(0x2E767680),
    Color.White, Color(0xFFE5E5EA), Color(0xFF8D8D93), Color(0xFF636366),
    Color(0x8C545458), Color(0xBF545458),
    Color(0xFFFF7A6B), Color(0xFFFF8E80), Color(0xFFFF8E80), Color(0xFF3A211E), Color(0xFF1C1C1E), Color(0xFF1F1514),
    Color(0xFFFF9F0A), Color(0xFFFFB340), Color(0xFF33240C),
    Color(0xFF30D158), Color(0xFF30D158), Color(0xFF15301E),
    Color(0xFF7B97BD), Color(0xFF1C2633),
    Color(0xFFC46A8C), Color(0xFF331B25),
    Color(0xFFE3A53D), Color(0xFF30260F),
    Color(0xFF30D158), Color.Black, Color(0x99000000),
)

/** The active MoColors. */
val LocalMo = staticCompositionLocalOf { LightMo }

/**
 * Motion preference. True when the caller asks for calm motion or the system
 * animator duration scale is 0.
 */
val LocalReduceMotion = staticCompositionLocalOf { false }

/** Theme follows the system (light/dark). */
@Composable
fun MoTheme(calm: Boolean = false, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // The palette and the scheme below both follow this one flag, so they switch together.
    val mo = if (dark) DarkMo else LightMo
    // Reduce motion = the caller's flag or a system animator scale of 0.
    val ctx = LocalContext.current
    // Only an exact 0f counts as reduced motion: a missing setting reads as the 1f default, 0.5f
    // stays false, and an exception while reading also yields false.
    val reduce = calm ||
        runCatching { Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f }
            .getOrDefault(false)

    // Both branches map the same palette roles. The light branch uses fixed colours for
    // surfaceVariant and the two highest surface containers, where the dark branch reuses mo.sunk.
    // Roles not listed keep Material's defaults.
    val scheme = if (dark) darkColorScheme(
        primary = mo.coral, onPrimary = mo.onCoral,
        secondaryContainer = mo.coralSoft, onSecondaryContainer = mo.ink,
        background = mo.bg, onBackground = mo.ink,
        surface = mo.card, onSurface = mo.ink, surfaceVariant = mo.sunk,
        onSurfaceVariant = mo.muted, error = mo.plum, outline = mo.line2,
        surfaceContainer = mo.card, surfaceContainerHigh = mo.sunk,
        surfaceContainerHighest = mo.sunk, surfaceContainerLow = mo.bg,
    ) else lightColorScheme(
        primary = mo.coral, onPrimary = mo.onCoral,
        secondaryContainer = mo.coralSoft, onSecondaryContainer = mo.ink,
        background = mo.bg, onBackground = mo.ink,
        surface = mo.card, onSurface = mo.ink, surfaceVariant = Color(0xFFE5E5EA),
        onSurfaceVariant = mo.muted, error = mo.plum, outline = mo.line2,
        surfaceContainer = mo.card, surfaceContainerHigh = Color.White,
        surfaceContainerHighest = Color.White, surfaceContainerLow = mo.bg,
    )

    // Text styles not passed here keep Material's defaults.
    val typo = Typography(
        headlineLarge = T.largeTitle, titleLarge = T.h2, titleMedium = T.h3,
        bodyLarge = T.body, bodyMedium = T.small, bodySmall = T.tiny, labelLarge = T.button,
    )

    // Outside any MoTheme, LocalMo falls back to LightMo and LocalReduceMotion to false.
    CompositionLocalProvider(LocalMo provides mo, LocalReduceMotion provides reduce) {
        MaterialTheme(colorScheme = scheme, typography = typo, content = content)
    }
}
