package com.zenvolix.app.ui

/**
 * Icon paths on a 256-unit square, keyed "Name/weight". Placeholder art: one plain solid shape
 * per control icon, and a disc (the Sparkle fallback) for every other glyph.
 */
object PhosphorData {
    private const val DISC = "M128,24 A104,104 0 1,1 127.9,24 Z"
    val paths: Map<String, List<String>> = mapOf(
        "Sparkle/fill" to listOf(DISC),
        "Play/regular" to listOf("M80,40 L216,128 L80,216 Z"),
        "Pause/regular" to listOf("M64,48 H192 V208 H64 Z"),
        "Check/regular" to listOf("M32,136 L64,104 L108,148 L192,64 L224,96 L108,212 Z"),
        "X/regular" to listOf("M64,40 L128,104 L192,40 L216,64 L152,128 L216,192 L192,216 L128,152 L64,216 L40,192 L104,128 L40,64 Z"),
        "Plus/regular" to listOf("M108,40 H148 V108 H216 V148 H148 V216 H108 V148 H40 V108 H108 Z"),
        "CaretLeft/regular" to listOf("M168,32 L72,128 L168,224 Z"),
        "CaretRight/regular" to listOf("M88,32 L184,128 L88,224 Z"),
        "CaretUp/regular" to listOf("M32,168 L128,72 L224,168 Z"),
        "CaretDown/regular" to listOf("M32,88 L128,184 L224,88 Z"),
        "ArrowRight/regular" to listOf("M32,108 H152 V56 L224,128 L152,200 V148 H32 Z"),
    )
}
