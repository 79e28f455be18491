/*
 * Builds lookup maps over a list of tables, filled once in the constructor: tables keyed by schema
 * and name, foreign keys grouped by the table they reference, and join-eligible columns grouped by
 * their category.
 */
package com.zalvefen.schema

import com.zalvefen.model.ColumnCategory
import com.zalvefen.model.ColumnInfo
import com.zalvefen.model.ForeignKeyInfo
import com.zalvefen.model.TableInfo

class CatalogJoinIndex(tables: List<TableInfo>) {
    /**
     * When two tables share a schema and name, the later one in the list wins.
     */
    val byQualifiedName: Map<Pair<String, String>, TableInfo> = tables.associateBy { it.schema to it.name }
    val incomingForeignKeysByTarget: Map<Pair<String, String>, List<Pair<TableInfo, ForeignKeyInfo>>>
    val joinEligibleByCategory: Map<ColumnCategory, List<Pair<TableInfo, ColumnInfo>>>

    init {
        val incoming = mutableMapOf<Pair<String, String>, MutableList<Pair<TableInfo, ForeignKeyInfo>>>()
        val joinEligible = mutableMapOf<ColumnCategory, MutableList<Pair<TableInfo, ColumnInfo>>>()

        tables.forEach { table ->
            val sourceKey = table.schema to table.name
            // Only foreign keys that pass isCompleteForeignKey are indexed.
            table.foreignKeys
                .filter { isCompleteForeignKey(it) }
                .forEach { foreignKey ->
                    val targetKey = foreignKey.referencedSchema to foreignKey.referencedTable
                    // Self-referencing foreign keys are skipped, so a table is never listed as its
                    // own incoming source.
                    if (targetKey != sourceKey) {
                        incoming.getOrPut(targetKey) { mutableListOf() } += table to foreignKey
                    }
                }
            table.columns
                .filter { it.joinEligible }
                .forEach { column ->
                    joinEligible.getOrPut(column.category) { mutableListOf() } += table to column
                }
        }

        incomingForeignKeysByTarget = incoming
        joinEligibleByCategory = joinEligible
    }
}
