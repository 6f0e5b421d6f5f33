package com.zenvolix.app.ui

import androidx.compose.ui.graphics.Color

import com.zenvolix.app.data.Item

/** One occurrence laid on a day's board. */
data class Block(
    val key: String,
    val start: Long,
    val end: Long,
    val title: String,
    var meta: String,
    val color: Color,
    val kind: String,
    val item: Item? = null,
    var state: String? = null,
    // Side-by-side lane of this block and the number of lanes it shares.
    var lane: Int = 0,
    var lanes: Int = 1,
)
