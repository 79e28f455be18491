/*
 * Holds one displayed worksheet row with its nesting depth, path key and cells.
 */
package com.zalvefen.explore

data class WorksheetProjectedRow(
    val kind: WorksheetRowKind,
    val depth: Int,
    val pathKey: String,
    val rowLabel: String?,
    val expanded: Boolean,
    val cells: List<WorksheetCell>,
    val sourceRowIndex: Int?,
)
