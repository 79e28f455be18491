/*
 * Carries the warning messages from a validation as a data class compared by value.
 */
package com.zalvefen.query

data class ValidationOutcome(
    val warnings: List<String>,
)
