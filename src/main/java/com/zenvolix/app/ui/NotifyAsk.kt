/*
 * Holds a single mutable flag in a process-wide singleton object; it starts false.
 */
package com.zenvolix.app.ui

internal object NotifyAsk { var seen = false }
