/*
 * Represents a condition as a tree: Predicate leaves test one column, And/Or nodes group children.
 */
package com.zalvefen.query.sql

import com.zalvefen.model.FilterOp

/** Whole-condition expression tree over [And]/[Or]. */
sealed class SqlConditionAst {
    /** A leaf predicate. */
    data class Predicate(
        val column: SqlColumnRefAst,
        val op: FilterOp,
        val values: List<SqlLiteralAst>,
        val span: SqlSpan,
        val likeEscape: Boolean = false,
    ) : SqlConditionAst()

    /**
     * Conjunction; children may themselves be And, Or or Predicate.
     */
    data class And(val children: List<SqlConditionAst>) : SqlConditionAst()

    /**
     * Disjunction over the same kinds of child nodes.
     */
    data class Or(val children: List<SqlConditionAst>) : SqlConditionAst()
}
