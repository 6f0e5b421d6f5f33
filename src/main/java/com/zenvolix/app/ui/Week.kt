package com.zenvolix.app.ui

// -------------------------------------------------- week buckets ------
private data class Week(val mins: List<Double>, val labels: List<String>, val starts: Int, val finished: Int, val active: Int)
