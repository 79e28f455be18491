package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One filter leaf on a column of an aliased table. [id] keys the connector override before this
 * leaf in [QuerySpec.connectorOverrides].
 */
@Serializable
data class FilterSpec(
    @SerialName("table_alias") val tableAlias: String,
    val column: String,
    val op: FilterOp,
    val value: FilterValue? = null,
    @SerialName("like_escape") val likeEscape: Boolean = false,
    val id: String? = null,
)

/** Operand of a filter: one literal, a list (IN) or a pair (BETWEEN). */
@Serializable
sealed class FilterValue {
    @Serializable
    @SerialName("single")
    data class Single(val literal: FilterLiteral) : FilterValue()

    @Serializable
    @SerialName("list")
    data class ListValue(val literals: List<FilterLiteral>) : FilterValue()

    @Serializable
    @SerialName("pair")
    data class Pair(val first: FilterLiteral, val second: FilterLiteral) : FilterValue()
}

/** A child of a [FilterGroup]: a leaf or a nested group. */
@Serializable
sealed class FilterNode {
    @Serializable
    @SerialName("leaf")
    data class Leaf(val spec: FilterSpec) : FilterNode()

    @Serializable
    @SerialName("group")
    data class Group(val group: FilterGroup) : FilterNode()
}

/**
 * Filters joined by [connector]; [id] keys the connector override before this group when it is
 * nested in another.
 */
@Serializable
data class FilterGroup(
    val children: List<FilterNode> = emptyList(),
    val connector: GroupConnector = GroupConnector.And,
    val id: String? = null,
)
