package com.zenvolix.app.data

/** Rounds half toward positive infinity. */
fun jsRound(d: Double): Long = kotlin.math.floor(d + 0.5).toLong()

/** Maximum that propagates NaN; kotlin.math.max would drop it. */
fun jsMax(a: Double, b: Double): Double = if (a.isNaN() || b.isNaN()) Double.NaN else maxOf(a, b)

/** Approximate equality within 1e-9. */
fun Double.near(o: Double): Boolean = kotlin.math.abs(this - o) < 1e-9
