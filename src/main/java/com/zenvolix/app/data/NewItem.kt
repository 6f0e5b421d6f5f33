/*
 * Holds the fields for creating an item: only the title is required, and every other field
 * defaults to null.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

data class NewItem(
    val title: String,
    val kind: String? = null,
    val lane: String? = null,
    val area: String? = null,
    val energy: String? = null,
    val estMin: Double? = null,
    val dueOn: String? = null,
    val startAt: String? = null,
    val notes: String? = null,
    val source: String? = null,
    val steps: List<JsonObject>? = null,
    val ifThen: String? = null,
)
