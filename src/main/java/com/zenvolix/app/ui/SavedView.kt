/*
 * Five saved views, and each ordinal follows the declaration order, so reordering them changes
 * their ordinals.
 */
package com.zenvolix.app.ui

enum class SavedView { MEMORY, ADMIN, DONE, ROUTINES, SOMEDAY }
