// Stand-in for the one android.graphics.Canvas call the app makes on Compose's native canvas
// (drawText with an android.graphics.Paint): on desktop that canvas is Skia's, so the text is
// drawn with Skia using the Paint's size, colour and alignment.
package androidx.compose.ui.graphics

import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

fun org.jetbrains.skia.Canvas.drawText(text: String, x: Float, y: Float, paint: android.graphics.Paint) {
    val bold = paint.typeface?.isBold == true
    val font = Font(FontMgr.default.matchFamilyStyle(null, if (bold) FontStyle.BOLD else FontStyle.NORMAL), paint.textSize)
    val width = font.measureTextWidth(text)
    val left = when (paint.textAlign) {
        android.graphics.Paint.Align.CENTER -> x - width / 2
        android.graphics.Paint.Align.RIGHT -> x - width
        else -> x
    }
    drawString(text, left, y, font, org.jetbrains.skia.Paint().apply { color = paint.color; isAntiAlias = paint.isAntiAlias })
}
