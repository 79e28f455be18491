/*
 * Wraps a single alias string as its own typed reference value.
 */
package com.zalvefen.query

internal data class AliasRef(
    val alias: String,
)
