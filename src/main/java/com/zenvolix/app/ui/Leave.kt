package com.zenvolix.app.ui

/** How a card leaves the stack. */
enum class Leave { DONE, LATER, STAY }
