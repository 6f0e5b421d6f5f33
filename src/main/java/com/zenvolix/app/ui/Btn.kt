/*
 * Declares seven named variants as enum constants, with nothing else attached.
 */
package com.zenvolix.app.ui

enum class Btn {
    ACCENT,
    PRIMARY,
    TIDE,
    GHOST,
    SOFT_CORAL,
    QUIET,
    DANGER
}
