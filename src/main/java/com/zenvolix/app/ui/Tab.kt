/*
 * Four-value enum; declaration order gives ordinals NOW 0 through YOU 3.
 */
package com.zenvolix.app.ui

enum class Tab { NOW, TODAY, SAVED, YOU }
