/*
 * Defines the default shape of the app state: the collection names, the default settings, and a
 * factory for a fresh empty state that Merge uses as its baseline.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Merge overlays each side's settings on these defaults and refills nudges and share from here, so
 * keys added here appear in every merged result.
 */
val DEFAULT_SETTINGS = jsonObjectOf(
    "updatedAt" to 0,
    "name" to "",
    "wake" to "08:00",
    "sleep" to "23:30",
    "nudgeBudget" to 6,
    "quietStart" to "22:30",
    "quietEnd" to "07:30",
    "nudges" to mapOf(
        "starts" to ENABLED, "transitions" to ENABLED, "leave" to ENABLED,
        "checkin" to ENABLED, "park" to ENABLED, "bills" to ENABLED,
        "routines" to ENABLED, "memories" to ENABLED,
    ),
    "travelMin" to 20,
    "medsField" to DISABLED,
    "sound" to DISABLED,
    // ISO 4217 currency code.
    "currency" to "INR",
    "onboarded" to DISABLED,
    "share" to mapOf("starts" to ENABLED, "wins" to ENABLED, "titles" to DISABLED),
)

val COLLECTIONS = listOf("items", "sessions", "checkins", "memories", "obligations", "routines", "reviews")

private const val DISABLED = false
private const val ENABLED = true

fun emptyData(): JsonObject = JsonObject(
    linkedMapOf<String, JsonElement>("version" to JsonPrimitive(1)).apply {
        // Every collection starts as an empty array, matching the keys Merge iterates.
        for (c in COLLECTIONS) put(c, JsonArray(emptyList()))
        put("settings", DEFAULT_SETTINGS)
    }
)
