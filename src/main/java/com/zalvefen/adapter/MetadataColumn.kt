/*
 * Pairs a ColumnInfo with the MetadataTableKey of the table that holds it.
 */
package com.zalvefen.adapter

import com.zalvefen.model.ColumnInfo

data class MetadataColumn(
    val table: MetadataTableKey,
    val column: ColumnInfo,
)
