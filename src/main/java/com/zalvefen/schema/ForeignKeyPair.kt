package com.zalvefen.schema

/** Foreign key column mapping to a target table. */
internal data class ForeignKeyPair(
    val schema: String,
    val table: String,
    val columns: JoinColumnPair
)
