package com.zalvefen.query

import com.zalvefen.model.Dialect
import com.zalvefen.model.FilterLiteral
import com.zalvefen.model.FilterOp
import com.zalvefen.model.Outcome

/**
 * Per-dialect SQL operator fragments.
 */
interface FilterSqlStrategy {
    /**
     * The column reference used in a WHERE predicate for a column of an aliased table.
     */
    fun columnRef(tableAlias: String, column: String, dialect: Dialect): String

    /**
     * Wrap a literal so it compares the right way for the dialect and literal kind.
     */
    fun emitLiteral(literal: FilterLiteral, dialect: Dialect): Outcome<String>

    /**
     * Friendly pattern fragment for the given operator, literal and dialect.
     */
    fun emitFriendlyPattern(op: FilterOp, literal: FilterLiteral, dialect: Dialect): Outcome<String>

    /**
     * A case-insensitive predicate comparing the column reference with the operand, dialect-shaped.
     */
    fun caseInsensitivePredicate(columnRef: String, operand: String, dialect: Dialect): String
}
