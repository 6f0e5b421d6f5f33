/*
 * Orders pairs by their Float first element only; the second element never affects the result.
 */
package com.zenvolix.app.ui

import java.util.Comparator

class FloatFirstComparator<T : Pair<Float, Any?>> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(a.first, b.first)
}
