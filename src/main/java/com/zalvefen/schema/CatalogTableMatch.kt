/*
 * Records a table's identity and size class with its matched column, index and foreign-key names.
 */
package com.zalvefen.schema

import com.zalvefen.model.TableSizeClass

data class CatalogTableMatch(
    val schema: String,
    val table: String,
    val qualifiedName: String,
    val tableSize: TableSizeClass,
    val matchedColumns: List<String>,
    val matchedIndexes: List<String>,
    val matchedForeignKeys: List<String>
)
