/*
 * Holds the string names of the lanes, stored as plain text values.
 */
package com.zenvolix.app.data

object Lane {
    const val NOW = "now"
    const val NEXT = "next"
    const val LATER = "later"
    const val SOMEDAY = "someday"
    const val DONE = "done"
    const val DRIFTED = "drifted"
    const val LETGO = "letgo"
}
