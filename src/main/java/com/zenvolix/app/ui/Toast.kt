/*
 * Carries one toast message plus an optional undo label and callback.
 */
package com.zenvolix.app.ui

data class Toast(val id: Long, val text: String, val undoLabel: String?, val undo: (() -> Unit)?)
