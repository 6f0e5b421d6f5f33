/*
 * Holds the companion art's vector shapes as Compose Paths built by svg from path-data strings.
 * Each property is lazy, so a shape is built on its first read and the same Path is reused after
 * that.
 */
package com.zenvolix.app.ui

import androidx.compose.ui.graphics.Path

/**
 * SVG paths for the companion art, parsed on first use and cached.
 */
internal object ArtPaths {
    /**
     * Sits about one unit inside the glass outline below.
     */
    val glassIn: Path by lazy { svg("M17 14 h22 l-3 30 a3 3 0 0 1 -3 3 h-10 a3 3 0 0 1 -3 -3 z") }
    val glass: Path by lazy { svg("M16 13 h24 l-3.2 31.5 a3.5 3.5 0 0 1 -3.5 3.2 h-10.6 a3.5 3.5 0 0 1 -3.5 -3.2 z") }
    /**
     * A quadratic crest, then seven t segments of 8 units, reach x=64. The shape then drops 30 and
     * closes back along the bottom.
     */
    val wave: Path by lazy { svg("M0 30 q4 -3 8 0 t8 0 t8 0 t8 0 t8 0 t8 0 t8 0 t8 0 v30 h-64 z") }
    /**
     * Same width as wave but one unit lower, with the curve flipped, so the two waves run out of
     * phase.
     */
    val waveBack: Path by lazy { svg("M0 31 q4 3 8 0 t8 0 t8 0 t8 0 t8 0 t8 0 t8 0 t8 0 v30 h-64 z") }
    val steam: List<Path> by lazy {
        listOf(
            svg("M21 24 q-3 -4 0 -8 t0 -8"),
            svg("M28 22 q-3 -4 0 -8 t0 -8"),
            svg("M35 24 q-3 -4 0 -8 t0 -8")
        )
    }

    val food: Path by lazy { svg("M13 31 q15 -9 30 0 z") }
    val bowl: Path by lazy { svg("M10 31 h36 a18 15 0 0 1 -36 0 z") }

    val trail: Path by lazy { svg("M6 46 q14 -6 22 -18 t22 -18") }
    val bell: Path by lazy {
        svg(
            "M28 10 a3 3 0 0 1 3 3 v1.2 a11 11 0 0 1 8 10.6 v7.4 l3.5 4.6 a1.4 1.4 0 0 1 -1.1 2.2 h-26.8 a1.4 1.4 0 0 1 -1.1 -2.2 l3.5 -4.6 v-7.4 a11 11 0 0 1 8 -10.6 v-1.2 a3 3 0 0 1 3 -3 z"
        )
    }

    /**
     * The left and right arcs mirror each other around x=28, with offsets of 16 and 21.
     */
    val ringL: List<Path> by lazy { listOf(svg("M12 20 a14 14 0 0 0 0 16"), svg("M7 16 a20 20 0 0 0 0 24")) }
    val ringR: List<Path> by lazy { listOf(svg("M44 20 a14 14 0 0 1 0 16"), svg("M49 16 a20 20 0 0 1 0 24")) }

    val bulb: Path by lazy { svg("M28 9 a12 12 0 0 1 7 21.8 v4.2 a2 2 0 0 1 -2 2 h-10 a2 2 0 0 1 -2 -2 v-4.2 a12 12 0 0 1 7 -21.8 z") }
    val filament: Path by lazy { svg("M24 25 l2 -3 2 3 2 -3 2 3") }
}
