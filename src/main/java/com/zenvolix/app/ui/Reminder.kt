/*
 * Closed set of reminder kinds, so a when over Reminder can cover Meal, Water, Walk and Memo
 * without an else branch.
 */
package com.zenvolix.app.ui

import com.zenvolix.app.data.Meals
import com.zenvolix.app.data.Memory

sealed interface Reminder {
    data class Meal(val meal: Meals.Meal, val running: Boolean, val streakMin: Double) : Reminder
    data class Water(val since: Double?) : Reminder
    data class Walk(val streakMin: Double) : Reminder
    data class Memo(val memory: Memory) : Reminder
}
