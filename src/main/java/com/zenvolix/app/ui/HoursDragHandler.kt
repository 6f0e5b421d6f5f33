/*
 * Turns a long press followed by a drag into a start–end time range held in sel, and passes the
 * final range to openPlan when the drag ends. Vertical pointer positions become times through
 * timeAt. The press point fixes the start, and each drag move changes only the end. Cancelling the
 * gesture clears sel.
 */
package com.zenvolix.app.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class HoursDragHandler(
    private val density: Density,
    private val dayStart: Long,
    private val firstH: Int,
    private val sel: MutableState<Pair<Long, Long>?>,
    private val ui: AppState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Start time picked by the long press; the selection grows from here.
        var anchor = 0L
        detectDragGesturesAfterLongPress(
            onDragStart = { p ->
                anchor = timeAt(density, dayStart, firstH, (p.y - 8.dp.toPx()), 15)
                sel.value = anchor to anchor + 30 * 60_000L
                Feel.tap()
            },
            onDrag = { change, _ ->
                val t = timeAt(density, dayStart, firstH, (change.position.y - 8.dp.toPx()), 15)
                sel.value = anchor to maxOf(anchor + 15 * 60_000L, t + 15 * 60_000L)
            },
            onDragEnd = { sel.value?.let { openPlan(ui, sel, it.first, it.second, true) } },
            onDragCancel = { sel.value = null },
        )
    }
}
