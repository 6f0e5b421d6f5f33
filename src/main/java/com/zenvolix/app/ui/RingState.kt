/*
 * Five ring states, ordered by declaration from IDLE through DONE.
 */
package com.zenvolix.app.ui

enum class RingState { IDLE, RUNNING, PAUSED, OVER, DONE }
