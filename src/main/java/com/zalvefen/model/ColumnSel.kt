/*
 * Serializable column reference qualified by a table alias.
 */
package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The alias serializes under the key "table_alias".
 */
@Serializable
data class ColumnSel(
    @SerialName("table_alias") val tableAlias: String,
    val column: String,
)
