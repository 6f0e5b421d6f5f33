/*
 * Holds one titled span from start to end; equality compares all three fields.
 */
package com.zenvolix.app.ui

data class Busy(val start: Long, val end: Long, val title: String)
