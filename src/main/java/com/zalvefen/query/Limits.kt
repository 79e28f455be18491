package com.zalvefen.query

/**
 * Result-row limit; a non-positive value falls back to the default of 500.
 */
fun parseLimit(raw: Int): Int =
    if (raw < 1) 500 else raw

/**
 * String variant of [parseLimit]. Uses the leading-digit prefix (e.g. "500abc" -> 500); a value
 * with no leading digits falls back to the default.
 */
fun parseLimit(raw: String): Int {
    // Trimmed first, so " 42" gives 42; a leading "-" stops the run and defaults.
    val digits = raw.trim()
        .takeWhile { it.isDigit() }
    if (digits.isEmpty()) return 500
    // Digit runs too long for a Long or an Int map to Int.MAX_VALUE
    val value = digits.toLongOrNull() ?: return Int.MAX_VALUE
    if (value > Int.MAX_VALUE) return Int.MAX_VALUE
    // So "0" also falls back to 500.
    return parseLimit(value.toInt())
}
