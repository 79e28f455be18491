/*
 * Records one column of a named foreign key in a table, and the schema, table and column it
 * references.
 */
package com.zalvefen.adapter

data class MetadataForeignKey(
    val table: MetadataTableKey,
    val name: String,
    val column: String,
    val referencedSchema: String,
    val referencedTable: String,
    val referencedColumn: String,
)
