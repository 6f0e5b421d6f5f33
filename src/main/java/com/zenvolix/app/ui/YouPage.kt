package com.zenvolix.app.ui

// -------------------------------------------------- Screen enum ------
enum class YouPage { HOME, SETTINGS, ACCOUNT, ABOUT, TIME }
