/*
 * Immutable holder pairing an Item with ten numeric fields; steps is nullable, and being a data
 * class gives equality and copy.
 */
package com.zenvolix.app.ui

import com.zenvolix.app.data.Item

data class TaskSummary(
    val item: Item,
    val focused: Double,
    val planned: Double,
    val pausedMin: Long,
    val pauses: Int,
    val steps: Pair<Int, Int>?,
    val start: Long,
    val end: Long,
    val doneToday: Int,
    val focusedToday: Double,
)
