/*
 * Describes a serializable sort on one worksheet value, ascending unless stated.
 */
package com.zalvefen.explore

import kotlinx.serialization.Serializable

@Serializable
data class WorksheetSort(val target: WorksheetValueRef, val dir: SortDir = SortDir.Asc)
