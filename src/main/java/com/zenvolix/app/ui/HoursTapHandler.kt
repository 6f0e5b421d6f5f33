/*
 * On a tap, opens a plan for a 30-minute slot. The start comes from the tap's vertical position,
 * less an 8 dp offset, passed through timeAt. openPlan gets false here, where the drag handler
 * passes true.
 */
package com.zenvolix.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class HoursTapHandler(
    private val density: Density,
    private val dayStart: Long,
    private val firstH: Int,
    private val ui: AppState,
    private val sel: MutableState<Pair<Long, Long>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { p ->
            val s = timeAt(density, dayStart, firstH, p.y - 8.dp.toPx(), 30)
            openPlan(ui, sel, s, s + 30 * 60_000L, false)
        }
    }
}
