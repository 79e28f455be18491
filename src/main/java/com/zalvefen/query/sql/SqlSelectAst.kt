package com.zalvefen.query.sql

import com.zalvefen.model.SortDirection

/** One SELECT as written; empty [columns] is `*`, a null [limit] means no row limit. */
data class SqlSelectAst(
    val distinct: Boolean,
    val columns: List<SqlColumnRefAst>,
    val from: SqlTableRefAst,
    val joins: List<Join>,
    val where: SqlConditionAst?,
    val groupBy: List<SqlColumnRefAst>,
    val orderBy: List<Pair<SqlColumnRefAst, SortDirection>>,
    val limit: Int?,
) {
    /** An inner join with its `left = right` conditions. */
    data class Join(val table: SqlTableRefAst, val on: List<Pair<SqlColumnRefAst, SqlColumnRefAst>>)
}
