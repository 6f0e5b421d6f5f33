package com.zenvolix.app.sync

/** Wraps a value in double quotes when joining a list of values. */
private val quotedString: (String) -> CharSequence = { "\"$it\"" }
