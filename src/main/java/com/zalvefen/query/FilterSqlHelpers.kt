package com.zalvefen.query

import com.zalvefen.model.Dialect
import com.zalvefen.model.FilterGroup
import com.zalvefen.model.FilterNode
import com.zalvefen.model.FilterOp
import com.zalvefen.model.GroupConnector
import com.zalvefen.model.sqlOperator

/** Lower-case text of an operator, for messages: its SQL operator, else its words ("starts with"). */
fun FilterOp.opLabel(): String =
    sqlOperator(this)?.lowercase() ?: name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase()

/** Ops whose text operand becomes a LIKE pattern built by [friendlyPatternText]. */
fun isFriendlyTextPattern(op: FilterOp): Boolean =
    op == FilterOp.Contains || op == FilterOp.StartsWith || op == FilterOp.EndsWith || op == FilterOp.ContainsIgnoreCase

fun friendlyPatternOperator(op: FilterOp): String = "LIKE"

/** The LIKE pattern of a friendly op; `!`, `%` and `_` in [text] are escaped with `!` (`ESCAPE '!'`). */
fun friendlyPatternText(op: FilterOp, text: String): String {
    val escaped = text.replace("!", "!!").replace("%", "!%").replace("_", "!_")
    return when (op) {
        FilterOp.StartsWith -> "$escaped%"
        FilterOp.EndsWith -> "%$escaped"
        else -> "%$escaped%"
    }
}

/** Case-insensitive LIKE: ILIKE on Postgres, both sides lower-cased elsewhere. */
fun buildIlike(columnRef: String, operand: String, dialect: Dialect): String = when (dialect) {
    Dialect.Postgres -> "$columnRef ILIKE $operand"
    Dialect.Db2 -> "LOWER($columnRef) LIKE LOWER($operand)"
}

/** The connector before [child]: an override keyed by the child's id, else its group's own. */
fun childConnector(overrides: Map<String, GroupConnector>, group: FilterGroup, child: FilterNode): GroupConnector {
    val id = when (child) {
        is FilterNode.Leaf -> child.spec.id
        is FilterNode.Group -> child.group.id
    }
    return id?.let { overrides[it] } ?: group.connector
}

fun connectorSql(connector: GroupConnector): String = when (connector) {
    GroupConnector.And -> " AND "
    GroupConnector.Or -> " OR "
}
