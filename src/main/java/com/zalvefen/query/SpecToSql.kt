package com.zalvefen.query

import com.zalvefen.model.BindValue
import com.zalvefen.model.CompiledQuery
import com.zalvefen.model.Dialect
import com.zalvefen.model.JoinSpec
import com.zalvefen.model.Outcome
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.SortDirection
import com.zalvefen.model.TableRef

/**
 * Render a [QuerySpec] into dialect-correct SQL. Identifiers are quoted only where the dialect
 * requires it; joins are emitted as `INNER JOIN` clauses in the order given by [walkJoinOrder].
 * Row limits are applied through the dialect's select prefix and statement suffix.
 *
 * The WHERE clause is the display SQL produced by [renderFilterTree]; a rendering error is
 * returned unchanged.
 */
fun specToSql(
  spec: QuerySpec,
  dialect: Dialect,
): Outcome<String> = renderSpecSql(spec, dialect, DisplayFilterSqlStrategy)

/**
 * The statement of [specToSql] with a placeholder for each filter value, and the bound values in
 * placeholder order: what an adapter runs.
 */
fun compileQuery(
  spec: QuerySpec,
  dialect: Dialect,
): Outcome<CompiledQuery> {
  val params = mutableListOf<BindValue>()
  return when (val sql = renderSpecSql(spec, dialect, BoundFilterSqlStrategy(params))) {
    is Outcome.Ok -> Outcome.ok(CompiledQuery(sql.value, params))
    is Outcome.Err -> sql
  }
}

private fun renderSpecSql(
  spec: QuerySpec,
  dialect: Dialect,
  strategy: FilterSqlStrategy,
): Outcome<String> {
  // uncapped wins over any set limit, so both row-limit helpers receive null.
  val limit = if (spec.uncapped) null else spec.limit
  // A filter rendering error stops the build before any SQL text is produced, and it is returned
  // unchanged.
  val whereSql =
    when (val rendered = renderFilterTree(spec.filters, spec.connectorOverrides, dialect, strategy, false)) {
      is Outcome.Ok -> rendered.value
      is Outcome.Err -> return rendered
    }
  val out = StringBuilder()
  out.append("SELECT ")
  if (spec.distinct) out.append("DISTINCT ")
  // The limit goes after DISTINCT because it is part of the select list prefix. The same limit
  // value is also handed to the suffix at the end.
  out.append(rowLimitSelectPrefix(dialect, limit))
  out.append(renderProjection(spec, dialect))
  // With no tables, both FROM and the joins are left out. The first table is always the FROM base.
  if (spec.tables.isNotEmpty()) {
    out.append("\nFROM ").append(renderTableRef(spec.tables.first(), dialect))
    out.append(renderJoins(spec, dialect))
  }
  if (whereSql.isNotEmpty()) out.append("\nWHERE ").append(whereSql)
  if (spec.groups.isNotEmpty()) {
    out.append("\nGROUP BY ")
    out.append(spec.groups.joinToString(", ") { renderColumn(it.tableAlias, it.column, dialect) })
  }
  if (spec.sorts.isNotEmpty()) {
    out.append("\nORDER BY ")
    out.append(
      spec.sorts.joinToString(", ") {
        val dir =
          when (it.direction) {
            SortDirection.Asc -> "ASC"
            SortDirection.Desc -> "DESC"
          }
        "${renderColumn(it.tableAlias, it.column, dialect)} $dir"
      },
    )
  }
  out.append(rowLimitSuffix(dialect, limit))
  return Outcome.ok(out.toString())
}

private fun renderProjection(spec: QuerySpec, dialect: Dialect): String {
  // An empty column list selects every column.
  if (spec.columns.isEmpty()) return "*"
  return spec.columns.joinToString(", ") { renderColumn(it.tableAlias, it.column, dialect) }
}

private fun renderColumn(tableAlias: String, column: String, dialect: Dialect): String =
  "${quoteIfRequired(tableAlias, dialect)}.${quoteIfRequired(column, dialect)}"

private fun renderTableRef(table: TableRef, dialect: Dialect): String {
  val base = "${quoteIfRequired(table.schema, dialect)}.${quoteIfRequired(table.name, dialect)}"
  return "$base${tableAliasSeparator(dialect)}${quoteIfRequired(table.alias, dialect)}"
}

private fun renderJoins(spec: QuerySpec, dialect: Dialect): String {
  val walk = walkJoinOrder(spec)
  if (walk.isEmpty()) return ""
  // Each step's conditions are combined with AND. The leading newline puts the first join on a new
  // line after FROM.
  return walk.joinToString("\n", prefix = "\n") { step ->
    val joinOn = step.conditions.joinToString(" AND ") { renderJoinCondition(it, dialect) }
    "INNER JOIN ${renderTableRef(step.table, dialect)} ON $joinOn"
  }
}

private fun renderJoinCondition(join: JoinSpec, dialect: Dialect): String =
  "${renderColumn(join.leftAlias, join.leftColumn, dialect)} = " +
    renderColumn(join.rightAlias, join.rightColumn, dialect)
