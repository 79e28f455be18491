package com.zalvefen.query

import com.zalvefen.model.QuerySpec

/**
 * Orders the joined tables from the FROM base: each next table is the first not yet placed that a
 * join ties to a placed one, with every join condition between it and the placed tables. Tables
 * that no join reaches are left out.
 */
fun walkJoinOrder(spec: QuerySpec): List<JoinStep> {
    val placed = spec.tables.take(1).map { it.alias }.toMutableSet()
    val remaining = spec.tables.drop(1).toMutableList()
    val steps = mutableListOf<JoinStep>()
    while (true) {
        val next = remaining.firstNotNullOfOrNull { table ->
            val conditions = spec.joins.filter { join ->
                (join.leftAlias == table.alias && join.rightAlias in placed) ||
                    (join.rightAlias == table.alias && join.leftAlias in placed)
            }
            if (conditions.isEmpty()) null else JoinStep(table, conditions)
        } ?: break
        steps += next
        placed += next.table.alias
        remaining.remove(next.table)
    }
    return steps
}
