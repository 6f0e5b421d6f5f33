/*
 * Turns minor-unit amounts into currency strings, using an Indian English locale for INR and the
 * device locale otherwise.
 */
package com.zenvolix.app.data

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object Money {
    val CHOICES = listOf("INR", "USD", "EUR", "GBP", "AED", "SGD", "AUD", "CAD")

    // Amounts are in minor units (1/100 of the currency unit).
    fun format(minor: Double?, currency: String): String {
        if (minor == null) return ""
        // On any throw, such as a code Currency.getInstance rejects, the result falls back to the
        // amount rounded to whole units followed by the code.
        return runCatching {
            val locale = if (currency == "INR") Locale.forLanguageTag("en-IN") else Locale.getDefault()
            val fmt = NumberFormat.getCurrencyInstance(locale)
            fmt.currency = Currency.getInstance(currency)
            // 5000 prints as 50 with no decimals, while 12345 prints as 123.45.
            val whole = minor % 100 == 0.0
            fmt.minimumFractionDigits = if (whole) 0 else 2
            fmt.maximumFractionDigits = if (whole) 0 else 2
            fmt.format(minor / 100.0)
        }.getOrDefault("${String.format("%.0f", minor / 100.0)} $currency")
    }
}
