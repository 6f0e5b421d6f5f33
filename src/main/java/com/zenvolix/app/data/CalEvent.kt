package com.zenvolix.app.data

/** A calendar event. Epoch millis. */
data class CalEvent(
    val uid: String,
    val title: String,
    val start: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String? = null,
)
