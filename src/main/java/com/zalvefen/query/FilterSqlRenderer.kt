package com.zalvefen.query

import com.zalvefen.model.BindValue
import com.zalvefen.model.Dialect
import com.zalvefen.model.FilterGroup
import com.zalvefen.model.FilterLiteral
import com.zalvefen.model.FilterNode
import com.zalvefen.model.FilterOp
import com.zalvefen.model.FilterSpec
import com.zalvefen.model.FilterValue
import com.zalvefen.model.GroupConnector
import com.zalvefen.model.LiteralKind
import com.zalvefen.model.Outcome
import com.zalvefen.model.parseBoolLiteral
import com.zalvefen.model.sqlOperator

/** Operators that honour the `!` LIKE escape when the filter's `likeEscape` flag is set. */
private val LIKE_ESCAPE_OPS = setOf(FilterOp.Like, FilterOp.NotLike, FilterOp.Ilike)

/**
 * Render a filter node tree to a WHERE fragment; an empty string for a blank group. When [wrap]
 * is set, the fragment is parenthesised if more than one child rendered.
 */
fun renderFilterTree(
    g: FilterGroup,
    overrides: Map<String, GroupConnector>,
    dialect: Dialect,
    strategy: FilterSqlStrategy,
    wrap: Boolean = false,
): Outcome<String> {
    if (g.children.isEmpty()) return Outcome.ok("")
    val parts = ArrayList<Pair<Int, String>>()
    for ((idx, child) in g.children.withIndex()) {
        // The first child error aborts the whole tree, and later children are not rendered.
        when (val r = renderFilterNode(child, overrides, dialect, strategy)) {
            is Outcome.Ok -> if (r.value.isNotEmpty()) parts.add(idx to r.value)
            is Outcome.Err -> return r
        }
    }
    // If every child rendered empty, the group yields "" just like a group with no children.
    if (parts.isEmpty()) return Outcome.ok("")
    val sb = StringBuilder()
    sb.append(parts.first().second)
    for ((i, rendered) in parts.drop(1)) {
        // Look the connector up by the child's original index, not its position in parts, because
        // skipped empty children leave gaps. The first rendered child never gets a leading
        // connector, even if its index is above zero.
        sb.append(connectorSql(childConnector(overrides, g, g.children[i])))
        sb.append(rendered)
    }
    val joined = sb.toString()
    // Parentheses are added only around two or more parts, so a single predicate such as "a = ?"
    // stays bare.
    return Outcome.ok(if (wrap && parts.size > 1) "($joined)" else joined)
}

private fun renderFilterNode(
    n: FilterNode,
    overrides: Map<String, GroupConnector>,
    dialect: Dialect,
    strategy: FilterSqlStrategy,
): Outcome<String> = when (n) {
    is FilterNode.Leaf -> renderFilterLeaf(n.spec, dialect, strategy)
    // Nested groups are always parenthesised when they hold more than one rendered child.
    is FilterNode.Group -> renderFilterTree(n.group, overrides, dialect, strategy, true)
}

/**
 * Render one filter leaf to a SQL predicate.
 */
private fun renderFilterLeaf(
    f: FilterSpec,
    dialect: Dialect,
    strategy: FilterSqlStrategy,
): Outcome<String> {
    val col = strategy.columnRef(f.tableAlias, f.column, dialect)

    if (isFriendlyTextPattern(f.op)) {
        // A missing value or a non-single value is rejected before any pattern is emitted.
        val pat = (f.value as? FilterValue.Single)?.literal
            ?: return Outcome.err("${f.op.opLabel()} expects a single text value")
        val expr = when (val r = strategy.emitFriendlyPattern(f.op, pat, dialect)) {
            is Outcome.Ok -> r.value
            is Outcome.Err -> return r
        }
        val predicate = when (f.op) {
            FilterOp.ContainsIgnoreCase ->
                strategy.caseInsensitivePredicate(col, expr, dialect)
            else -> "$col ${friendlyPatternOperator(f.op)} $expr"
        }
        // Friendly patterns always get the '!' escape, whatever the likeEscape flag says;
        // withLikeEscape is not consulted here.
        return Outcome.ok("$predicate ESCAPE '!'")
    }

    // Ops with a direct SQL operator are handled here. Ops for which sqlOperator gives null fall
    // through to the explicit cases below.
    sqlOperator(f.op)?.let { sqlOp ->
        val lit = when (val r = f.singleLiteral("Operator '$sqlOp' expects a single value")) {
            is Outcome.Ok -> r.value
            is Outcome.Err -> return r
        }
        val ph = when (val e = strategy.emitLiteral(lit, dialect)) {
            is Outcome.Ok -> e.value
            is Outcome.Err -> return e
        }
        return Outcome.ok(withLikeEscape("$col $sqlOp $ph", f))
    }

    return when (f.op) {
        FilterOp.Ilike -> {
            val lit = when (val r = f.singleLiteral("ILIKE expects a single value")) {
                is Outcome.Ok -> r.value
                is Outcome.Err -> return r
            }
            val ph = when (val e = strategy.emitLiteral(lit, dialect)) {
                is Outcome.Ok -> e.value
                is Outcome.Err -> return e
            }
            Outcome.ok(withLikeEscape(strategy.caseInsensitivePredicate(col, ph, dialect), f))
        }
        FilterOp.In, FilterOp.NotIn -> {
            val lits = when (val v = f.value
                ?: return Outcome.err("Filter on ${f.tableAlias}.${f.column} is missing its value")) {
                is FilterValue.ListValue -> v.literals
                else -> return Outcome.err("IN expects a list of values")
            }
            // SQL does not accept an empty IN list. An empty IN therefore matches nothing (1=0),
            // and an empty NOT IN matches everything (1=1).
            if (lits.isEmpty()) return Outcome.ok(if (f.op == FilterOp.In) "1=0" else "1=1")
            val phs = ArrayList<String>()
            // Placeholders are emitted in list order, so bind order matches their order in the SQL
            // text.
            for (lit in lits) {
                val ph = when (val e = strategy.emitLiteral(lit, dialect)) {
                    is Outcome.Ok -> e.value
                    is Outcome.Err -> return e
                }
                phs.add(ph)
            }
            val kw = if (f.op == FilterOp.In) "IN" else "NOT IN"
            Outcome.ok("$col $kw (${phs.joinToString(", ")})")
        }
        FilterOp.Between -> {
            val (fromLit, toLit) = when (val v = f.value
                ?: return Outcome.err("Filter on ${f.tableAlias}.${f.column} is missing its value")) {
                is FilterValue.Pair -> v.first to v.second
                else -> return Outcome.err("BETWEEN expects a pair of values")
            }
            // Emit the lower bound before the upper so the placeholders keep the BETWEEN order.
            val from = when (val e = strategy.emitLiteral(fromLit, dialect)) {
                is Outcome.Ok -> e.value
                is Outcome.Err -> return e
            }
            val to = when (val e = strategy.emitLiteral(toLit, dialect)) {
                is Outcome.Ok -> e.value
                is Outcome.Err -> return e
            }
            Outcome.ok("$col BETWEEN $from AND $to")
        }
        FilterOp.IsNull -> Outcome.ok("$col IS NULL")
        FilterOp.IsNotNull -> Outcome.ok("$col IS NOT NULL")
        // Under SQL comparison rules, NULL = '' is unknown, so NULL values do not match IsEmpty.
        FilterOp.IsEmpty -> Outcome.ok("$col = ''")
        FilterOp.IsNotEmpty -> Outcome.ok("$col <> ''")
        else -> Outcome.err("Unsupported operator in compiler")
    }
}

/** Fetch the single literal of a single-value op, erroring with [wrongShape] on shape mismatch. */
private fun FilterSpec.singleLiteral(wrongShape: String): Outcome<FilterLiteral> {
    val v = value ?: return Outcome.err("Filter on $tableAlias.$column is missing its value")
    return if (v is FilterValue.Single) Outcome.ok(v.literal) else Outcome.err(wrongShape)
}

/**
 * Append the LIKE escape (`ESCAPE '!'`) to a built predicate when the filter opts in and its op
 * is a LIKE-family op (`Like`/`NotLike`/`Ilike`).
 */
private fun withLikeEscape(sql: String, f: FilterSpec): String =
    if (f.likeEscape && f.op in LIKE_ESCAPE_OPS) "$sql ESCAPE '!'" else sql

/**
 * Bind a [FilterLiteral] via [BindValue.fromLiteral]; a failure becomes an `Err` outcome.
 */
internal fun bindLiteral(lit: FilterLiteral): Outcome<BindValue> =
    BindValue.fromLiteral(lit).fold({ Outcome.ok(it) }, { e -> Outcome.err(e.message ?: "Invalid literal") })

/** Format a literal as inline SQL: text and dates quoted, numbers as-is, booleans as TRUE/FALSE. */
internal fun formatInlineLiteral(literal: FilterLiteral): String = when (literal.kind) {
    // Embedded quotes are doubled, so O'Neil becomes 'O''Neil'.
    LiteralKind.Text, LiteralKind.Date, LiteralKind.DateTime -> quoteText(literal.text)
    // Numeric kinds are written verbatim, without quoting.
    LiteralKind.Int, LiteralKind.Decimal, LiteralKind.Float -> literal.text
    // Any text not parsed as true, including text that does not parse at all, renders as FALSE.
    LiteralKind.Bool -> if (parseBoolLiteral(literal.text) == true) "TRUE" else "FALSE"
}

/** Single-quote [text] as a SQL string literal, doubling embedded quotes. */
internal fun quoteText(text: String): String = "'" + text.replace("'", "''") + "'"
