package com.zalvefen.explore

/**
 * One band header over the pivot's flattened value columns: its optional [label], the first column it covers
 * at [startColumnIndex], the [measureAliases] beneath it, and whether it is a total band ([isTotal]).
 */
data class ExploreColumnGroup(
    val label: String?,
    val startColumnIndex: Int,
    val measureAliases: List<String>,
    val isTotal: Boolean = false,
)
