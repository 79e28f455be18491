/*
 * Renders filter pieces as inline SQL text for display: each literal is first checked through
 * bindLiteral, and only if that succeeds is it formatted inline, while a binding error passes
 * through unchanged. Table and column names are quoted per dialect, and case-insensitive matching
 * uses ILIKE on Postgres and LIKE on every other dialect.
 */
package com.zalvefen.query

import com.zalvefen.model.BindValue
import com.zalvefen.model.Dialect
import com.zalvefen.model.FilterLiteral
import com.zalvefen.model.FilterOp
import com.zalvefen.model.Outcome

internal object DisplayFilterSqlStrategy : FilterSqlStrategy {

    override fun columnRef(tableAlias: String, column: String, dialect: Dialect): String =
        "${quoteIfRequired(tableAlias, dialect)}.${quoteIfRequired(column, dialect)}"

    override fun emitLiteral(literal: FilterLiteral, dialect: Dialect): Outcome<String> {
        return when (val result = bindLiteral(literal)) {
            is Outcome.Ok -> Outcome.ok(formatInlineLiteral(literal))
            is Outcome.Err -> result
        }
    }

    override fun emitFriendlyPattern(
        op: FilterOp,
        literal: FilterLiteral,
        dialect: Dialect,
    ): Outcome<String> {
        return when (val result = bindLiteral(literal)) {
            is Outcome.Ok -> {
                // A friendly pattern needs a text bind value, so a literal that binds as any other
                // kind still fails, with the operator's label in the message.
                val value = (result.value as? BindValue.Text)?.value
                    ?: return Outcome.err("${op.opLabel()} expects a text value")
                Outcome.ok(quoteText(friendlyPatternText(op, value)))
            }
            is Outcome.Err -> result
        }
    }

    override fun caseInsensitivePredicate(columnRef: String, operand: String, dialect: Dialect): String =
        if (dialect == Dialect.Postgres) {
            "$columnRef ILIKE $operand"
        } else {
            "$columnRef LIKE $operand"
        }
}
