/*
 * Bundles resolved and display columns with projected rows and a row-label flag.
 */
package com.zalvefen.explore

data class WorksheetTableProjection(
    val resolvedColumns: List<ResolvedWorksheetColumn>,
    val columns: List<WorksheetDisplayColumn>,
    val rows: List<WorksheetProjectedRow>,
    val hasRowLabels: Boolean,
)
