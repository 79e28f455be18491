package com.zalvefen.explore

import kotlinx.serialization.Serializable

/**
 * A single field placed into a visualization.
 *
 * [column]    — original result column name.
 * [label]     — display name; defaults to the pretty-printed column name.
 * [grouping]  — grouping applied to the field; defaults to [PivotGrouping.Exact].
 */
@Serializable
data class VisualizationField(
    val column: String,
    val label: String = displayColumnLabel(column),
    val grouping: PivotGrouping = PivotGrouping.Exact,
)
