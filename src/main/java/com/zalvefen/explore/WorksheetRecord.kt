/*
 * Pairs a source result row and its index with mutable computed cells.
 */
package com.zalvefen.explore

import com.zalvefen.model.ResultCell

internal data class WorksheetRecord(
    val index: Int,
    val row: List<ResultCell>,
    val calculations: MutableMap<String, WorksheetCell> = mutableMapOf(),
)
