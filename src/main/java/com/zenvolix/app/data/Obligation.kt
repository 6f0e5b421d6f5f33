/*
 * Wraps a raw JSON obligation so each property reads its field on demand, falling back to defaults
 * such as kind bill, currency INR and cadence once.
 */
package com.zenvolix.app.data

import kotlinx.serialization.json.JsonObject

// Reader over an obligation payload; amountMinor is in minor units.
@JvmInline
value class Obligation(val o: JsonObject) {
    val id: String get() = o.str("id") ?: ""
    /**
     * Absent or non-true values read as false, since only a true result from bool counts.
     */
    val deleted: Boolean get() = o.bool("deleted") == true
    val kind: String get() = o.str("kind") ?: "bill"
    val name: String get() = o.str("name") ?: ""
    val amountMinor: Double? get() = o.num("amountMinor")
    val currency: String get() = o.str("currency") ?: "INR"
    val cadence: String get() = o.str("cadence") ?: "once"
    val nextDue: String get() = o.str("nextDue") ?: ""
    val autopay: Boolean get() = o.bool("autopay") == true
    val payUrl: String? get() = o.str("payUrl")
    val dueDay: Int? get() = o.int("dueDay")
    val lastDoneAt: Double? get() = o.num("lastDoneAt")
}
