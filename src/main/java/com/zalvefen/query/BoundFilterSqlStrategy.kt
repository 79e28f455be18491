/*
 * Turns filter literals into bound parameters instead of inline SQL text. Each placeholder is
 * numbered by the shared list's size after its value is appended, so emission order must match the
 * parameter order.
 */
package com.zalvefen.query

import com.zalvefen.model.BindValue
import com.zalvefen.model.Dialect
import com.zalvefen.model.FilterLiteral
import com.zalvefen.model.FilterOp
import com.zalvefen.model.Outcome

/** Emits a dialect placeholder for each literal and collects its bound value in [params]. */
internal class BoundFilterSqlStrategy(
    private val params: MutableList<BindValue>,
) : FilterSqlStrategy {
    /**
     * Quotes the alias and the column separately for the dialect, then joins them with a dot.
     */
    override fun columnRef(tableAlias: String, column: String, dialect: Dialect): String =
        "${tableAlias.quote(dialect)}.${column.quote(dialect)}"

    override fun emitLiteral(literal: FilterLiteral, dialect: Dialect): Outcome<String> {
        return when (val bind = bindLiteral(literal)) {
            is Outcome.Ok -> {
                // The value is added before the placeholder is built: with one value already
                // present, the size becomes 2, so this literal gets placeholder number 2.
                params.add(bind.value)
                Outcome.ok(placeholder(params.size, dialect))
            }
            is Outcome.Err -> bind
        }
    }

    override fun emitFriendlyPattern(
        op: FilterOp,
        literal: FilterLiteral,
        dialect: Dialect,
    ): Outcome<String> =
        when (val bind = bindLiteral(literal)) {
            is Outcome.Ok -> {
                // Only a Text bind value qualifies; any other bound kind returns an error and adds
                // nothing to params.
                val text = (bind.value as? BindValue.Text)?.value
                if (text == null) {
                    Outcome.err("${op.opLabel()} expects a text value")
                } else {
                    // The pattern-transformed text is bound, not the raw literal.
                    params.add(BindValue.Text(friendlyPatternText(op, text)))
                    Outcome.ok(placeholder(params.size, dialect))
                }
            }
            is Outcome.Err -> bind
        }

    override fun caseInsensitivePredicate(
        columnRef: String,
        operand: String,
        dialect: Dialect,
    ): String = buildIlike(columnRef, operand, dialect)
}
