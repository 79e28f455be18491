package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A visual query: the first of [tables] is the FROM base, the others are joined through [joins].
 * [connectorOverrides] replaces, for the filter child whose id is the key, the connector before it.
 * [uncapped] drops [limit].
 */
@Serializable
data class QuerySpec(
    val tables: List<TableRef>,
    val columns: List<ColumnSel> = emptyList(),
    val joins: List<JoinSpec> = emptyList(),
    val filters: FilterGroup = FilterGroup(),
    @SerialName("connector_overrides") val connectorOverrides: Map<String, GroupConnector> = emptyMap(),
    val groups: List<GroupSpec> = emptyList(),
    val sorts: List<SortSpec> = emptyList(),
    val distinct: Boolean = false,
    val limit: Int? = null,
    val uncapped: Boolean = false,
)

/** A table of the query under its alias. */
@Serializable
data class TableRef(
    val schema: String,
    val name: String,
    val alias: String,
)

/** An equality join condition between columns of two aliased tables. */
@Serializable
data class JoinSpec(
    @SerialName("left_alias") val leftAlias: String,
    @SerialName("left_column") val leftColumn: String,
    @SerialName("right_alias") val rightAlias: String,
    @SerialName("right_column") val rightColumn: String,
)

/** An ORDER BY term. */
@Serializable
data class SortSpec(
    @SerialName("table_alias") val tableAlias: String,
    val column: String,
    val direction: SortDirection = SortDirection.Asc,
)
