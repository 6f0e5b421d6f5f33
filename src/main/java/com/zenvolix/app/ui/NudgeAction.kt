package com.zenvolix.app.ui

/**
 * Only label and run are required; other fields have defaults.
 */
data class NudgeAction(
    val label: String,
    val primary: Boolean = false,
    val icon: String? = null,
    val leave: Leave? = null,   // override Leave for specific actions
    val run: () -> Unit,
)
