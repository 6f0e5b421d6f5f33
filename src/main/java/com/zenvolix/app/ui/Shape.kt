package com.zenvolix.app.ui

/** A named schedule shape with its default wake and sleep times. */
internal data class Shape(
    val id: String, val label: String, val sub: String, val icon: String,
    val wake: String,
    val sleep: String,
)
