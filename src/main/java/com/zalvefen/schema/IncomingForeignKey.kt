package com.zalvefen.schema

/** Foreign key on another table that references this table. */
data class IncomingForeignKey(
    val name: String,
    val sourceSchema: String,
    val sourceTable: String,
    val sourceColumns: List<String>,
    val referencedColumns: List<String>,
    val cardinality: RelationshipCardinality,
    val optionality: RelationshipOptionality
)
