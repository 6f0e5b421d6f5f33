/*
 * Closed set of sheets: the object cases carry no data, while the class cases carry the id, day or
 * time range that sheet needs.
 */
package com.zenvolix.app.ui

sealed interface Sheet {
    data object Add : Sheet
    data object AddDetails : Sheet
    data object Park : Sheet
    data object Stuck : Sheet
    data object Drift : Sheet
    /**
     * stepId is nullable, so Split can be opened without naming a step.
     */
    data class Split(val id: String, val stepId: String?) : Sheet
    data class Item(val id: String) : Sheet
    data class Overrun(val sessionId: String) : Sheet
    data class Summary(val id: String) : Sheet
    data class DayLog(val day: String) : Sheet
    data class PlanAt(val at: Long, val end: Long, val sized: Boolean) : Sheet
}
