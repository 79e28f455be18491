package com.zalvefen.schema

/**
 * A direct join between two tables. The foreign key name, cardinality and optionality are set on
 * foreign key edges only.
 */
data class JoinEdge(
    val fromSchema: String,
    val fromTable: String,
    val toSchema: String,
    val toTable: String,
    val kind: JoinCandidateKind,
    val columns: List<JoinColumnPair>,
    val foreignKeyName: String? = null,
    val cardinality: RelationshipCardinality? = null,
    val optionality: RelationshipOptionality? = null,
)

/** A chain of join edges, each starting where the previous one ends. */
data class JoinPath(val steps: List<JoinEdge>)
