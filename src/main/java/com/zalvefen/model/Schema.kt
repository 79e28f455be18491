/*
 * Holds a list of TableInfo entries, serializable as one object through kotlinx.serialization.
 */
package com.zalvefen.model

import kotlinx.serialization.Serializable

@Serializable
data class Schema(
    val tables: List<TableInfo>
)
