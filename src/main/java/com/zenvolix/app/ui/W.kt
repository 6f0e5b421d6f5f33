/*
 * Maps three weight variants to their lowercase string keys.
 */
package com.zenvolix.app.ui

enum class W(val key: String) { REGULAR("regular"), BOLD("bold"), FILL("fill") }
