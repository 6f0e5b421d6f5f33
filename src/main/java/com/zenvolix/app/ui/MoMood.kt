package com.zenvolix.app.ui

/** Expressions Mo can show. */
enum class MoMood { HAPPY, WAVE, FOCUS, WOW, SLEEPY, PROUD }
