package com.zalvefen.explore

import kotlinx.serialization.Serializable

/** What an explore sort orders by: a result column. */
@Serializable
data class ExploreSortTarget(val column: String)

/** A worksheet value: a result column. */
@Serializable
data class WorksheetValueRef(val column: String)

/** A worksheet column bound to its value. */
data class ResolvedWorksheetColumn(val ref: WorksheetValueRef)

/** A worksheet column as it is shown. */
data class WorksheetDisplayColumn(val ref: WorksheetValueRef, val label: String)
