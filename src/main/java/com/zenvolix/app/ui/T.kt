/*
 * Builds fixed Compose text styles from one helper, each setting only size, weight, letter spacing
 * and line height, so font family and color come from wherever a style is applied.
 */
package com.zenvolix.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Type roles on the platform font. Only sizes/weights/tracking/line heights are
// set. Tabular numerals are OpenType feature "tnum". Hierarchy = size + weight.
object T {
    /**
     * Size is converted to sp, and unset spacing or line height stays Unspecified, so it falls
     * back to any style this one is merged with.
     */
    private fun s(size: Int, weight: FontWeight = FontWeight.Normal, ls: TextUnit = TextUnit.Unspecified, lh: TextUnit = TextUnit.Unspecified) =
        TextStyle(fontSize = size.sp, fontWeight = weight, letterSpacing = ls, lineHeight = lh)

    /**
     * Em tracking scales with font size: -0.022em at 34sp tightens letters by about 0.75sp.
     */
    val largeTitle = s(34, FontWeight.Bold, (-0.022f).em, 40.sp)  // mobile screen titles
    val h2 = s(20, FontWeight.Bold, (-0.020f).em, 23.sp)
    val h3 = s(17, FontWeight.SemiBold, (-0.015f).em, 20.sp)
    val body = s(17, FontWeight.Normal, (-0.011f).em, 24.sp)
    val small = s(15, FontWeight.Normal, lh = 20.sp)
    val secondary = s(15, FontWeight.Medium, lh = 20.sp)
    val tiny = s(13, FontWeight.Normal, lh = 17.sp)
    val eyebrow = s(13, FontWeight.SemiBold, 0.020f.em)
    val label = s(13, FontWeight.Medium)
    val rowTitle = s(17, FontWeight.SemiBold, lh = 22.sp)
    val rowMeta = s(13, FontWeight.Normal, lh = 17.sp)
    val button = s(17, FontWeight.SemiBold, (-0.005f).em)
    val buttonSm = s(15, FontWeight.SemiBold)

    const val TNUM = "tnum"
}
