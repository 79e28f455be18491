/*
 * Serializable sort setting that pairs a target with a direction, ascending by default.
 */
package com.zalvefen.explore

import kotlinx.serialization.Serializable

/**
 * Input without dir decodes with SortDir.Asc.
 */
@Serializable
data class ExploreSort(
    val target: ExploreSortTarget,
    val dir: SortDir = SortDir.Asc,
)
