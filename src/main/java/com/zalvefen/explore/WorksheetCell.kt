/*
 * Holds a ResultCell value, defaulting to ResultCell.Null, plus an optional error.
 */
package com.zalvefen.explore

import com.zalvefen.model.ResultCell

data class WorksheetCell(

    val value: ResultCell = ResultCell.Null,

    val error: String? = null,
)
