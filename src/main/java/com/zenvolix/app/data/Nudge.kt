package com.zenvolix.app.data

/**
 * Only itemId and route are optional. Every other field must be supplied.
 */
data class Nudge(
    val id: String,
    val kind: String,
    val fireAt: Long,
    val title: String,
    val body: String,
    /** The item this nudge is about, if any. */
    val itemId: String? = null,
    val route: String? = null,
)
