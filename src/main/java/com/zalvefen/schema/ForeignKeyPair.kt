package com.zalvefen.schema

/** Foreign key column mapping to a target table. */
private data class ForeignKeyPair(
    val targetSchema: String,
    val targetTable: String,
    val pair: JoinColumnPair
)
