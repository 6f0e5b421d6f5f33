package com.zenvolix.app.ui

import com.zenvolix.app.Calendar

/** Re-import calendar events now, forcing a refresh. */
suspend fun refreshCalendar() {
    // Takes no input: always passes null and forces the refresh.
    Calendar.refresh(null, force = true)
}
