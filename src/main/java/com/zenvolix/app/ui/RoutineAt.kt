/*
 * File-private value record, so two instances with equal fields compare equal.
 */
package com.zenvolix.app.ui

private data class RoutineAt(
    val id: String, val name: String,
    val start: Long, val mins: Int, val steps: Int,
)
