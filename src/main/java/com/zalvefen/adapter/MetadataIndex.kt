package com.zalvefen.adapter

import com.zalvefen.model.IndexCapabilities
import com.zalvefen.model.SortDirection

/**
 * One column row of an index, so a multi-column index takes several entries with the same name,
 * in key order. A null [column] is an expression key.
 */
data class MetadataIndex(
    val table: MetadataTableKey,
    val name: String,
    val column: String?,
    val type: String,
    val isBTree: Boolean,
    val isUnique: Boolean,
    val isPrimary: Boolean,
    val sortDirection: SortDirection?,
    val isIncluded: Boolean,
    val capabilities: IndexCapabilities,
    val isInvalid: Boolean,
    val isVirtualExpression: Boolean,
)
