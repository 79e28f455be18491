/*
 * Reads SQL text into a SqlSelectAst. parseSqlStatement tokenizes first and reports the first
 * token that carries an error. Otherwise SqlParser walks the tokens once, in clause order: SELECT,
 * FROM, inner JOINs, WHERE, GROUP BY, ORDER BY, then LIMIT or FETCH FIRST. The first token it
 * cannot take throws, and that becomes the result's single issue. The parser's only state is a
 * cursor into the token list, and it looks ahead one token. Keywords are unquoted identifiers
 * compared in upper case. Function calls, non-inner joins and a second statement are refused, with
 * a span over the offending text.
 */
package com.zalvefen.query.sql

import com.zalvefen.model.Dialect
import com.zalvefen.model.FilterOp
import com.zalvefen.model.SortDirection

/** Words that end a name list or start a clause, so they are never read as an unquoted name or alias. */
private val RESERVED = setOf(
    "SELECT", "DISTINCT", "FROM", "AS", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "JOIN",
    "ON", "WHERE", "AND", "OR", "NOT", "IN", "LIKE", "ILIKE", "BETWEEN", "IS", "NULL", "ESCAPE", "GROUP", "BY",
    "HAVING", "ORDER", "ASC", "DESC", "LIMIT", "OFFSET", "FETCH", "UNION", "TRUE", "FALSE",
)

/**
 * Only Symbol tokens are looked up here, so a quoted '=' never reads as an operator.
 */
private val COMPARISONS = mapOf(
    "=" to FilterOp.Eq,
    "<>" to FilterOp.NotEq,
    "!=" to FilterOp.NotEq,
    "<" to FilterOp.Lt,
    "<=" to FilterOp.Lte,
    ">" to FilterOp.Gt,
    ">=" to FilterOp.Gte,
)

/** Parses one SELECT of the shape specToSql writes, or as a person types it; the first problem is the issue. */
fun parseSqlStatement(sql: String, dialect: Dialect, mySqlBackslashEscapes: Boolean?): SqlStatementResult {
    // A null backslash-escape setting is read as false.
    val tokens = tokenizeSql(sql, dialect, mySqlBackslashEscapes == true)
    // Lexing problems are reported before any parsing, and only the first one is kept.
    tokens.firstOrNull { it.error != null }?.let { return SqlStatementResult.Fail(SqlIssue(it.error!!, it.span)) }
    // Parsing stops at the first SqlParseException, so a Fail result always holds exactly one
    // issue.
    return try {
        SqlStatementResult.Ok(SqlParser(tokens).select())
    } catch (e: SqlParseException) {
        SqlStatementResult.Fail(e.issue)
    }
}

/** Recursive descent over [tokens]; throws [SqlParseException] at the first token it cannot take. */
private class SqlParser(private val tokens: List<SqlToken>) {
    /**
     * Index of the current token; it only moves forward.
     */
    private var pos = 0
    private val peek get() = tokens[pos]

    /**
     * Never steps past an End token, so once End is reached every later peek keeps returning it
     * and the loops that stop at End terminate.
     */
    private fun next(): SqlToken = tokens[pos].also { if (it.type != SqlTokenType.End) pos++ }

    /**
     * A quoted identifier never counts as a keyword, so "SELECT" in quotes can be used as a name.
     */
    private fun isKw(vararg words: String) = peek.type == SqlTokenType.Ident && peek.text.uppercase() in words

    private fun acceptKw(vararg words: String): SqlToken? = if (isKw(*words)) next() else null

    private fun acceptSym(s: String): SqlToken? =
        if (peek.type == SqlTokenType.Symbol && peek.text == s) next() else null

    /**
     * Several words give a message such as "Expected FIRST or NEXT".
     */
    private fun expectKw(vararg words: String) = acceptKw(*words) ?: expected(words.joinToString(" or "))

    private fun expectSym(s: String) = acceptSym(s) ?: expected("'$s'")


    private fun expected(what: String): Nothing =
        fail("Expected $what, found ${if (peek.type == SqlTokenType.End) "end of input" else "'${peek.text}'"}", peek.span)

    /**
     * Spans from [start] to the end of the last consumed token, so at least one token must have
     * been taken.
     */
    private fun spanFrom(start: Int) = SqlSpan(start, tokens[pos - 1].span.end)

    /**
     * Takes one or more items; a trailing comma makes item() fail on whatever follows it.
     */
    private fun <T> commaList(item: () -> T): List<T> {
        val out = mutableListOf(item())
        while (acceptSym(",") != null) out += item()
        return out
    }

    /**
     * Reserved words are not names, which is how a list of names or an optional alias knows where
     * to stop.
     */
    private fun isName() = peek.type == SqlTokenType.QuotedIdent ||
        (peek.type == SqlTokenType.Ident && peek.text.uppercase() !in RESERVED)

    /** A name; [anyWord] also takes a reserved word, where no keyword can stand (after `.` or AS). */
    private fun ident(what: String, anyWord: Boolean = false): SqlIdent {
        val t = peek
        if (!isName() && !(anyWord && t.type == SqlTokenType.Ident)) expected(what)
        next()
        // A name followed by `(` is a call. The loop consumes up to the matching `)` (or End) so
        // the issue spans the whole call, for example `COUNT(x)`.
        if (acceptSym("(") != null) {
            var depth = 1
            while (depth > 0 && peek.type != SqlTokenType.End) {
                if (acceptSym("(") != null) depth++ else if (acceptSym(")") != null) depth-- else next()
            }
            fail("Function calls are not supported", spanFrom(t.span.start))
        }
        return SqlIdent(t.value, t.span)
    }

    private fun column(): SqlColumnRefAst {
        val first = ident("a column")
        // `t.c` gives qualifier t and name c, and c may be a reserved word; a bare `c` has no
        // qualifier.
        return if (acceptSym(".") != null) SqlColumnRefAst(first, ident("a column", true)) else SqlColumnRefAst(null, first)
    }

    private fun table(): SqlTableRefAst {
        val first = ident("a table")
        // With a dot the first name is the schema, so `s.orders o` is schema s, table orders,
        // alias o.
        val name = if (acceptSym(".") != null) ident("a table", true) else null
        val alias = when {
            // After AS any word is taken as the alias, but without AS only a non-reserved name is,
            // so `FROM orders WHERE` has no alias.
            acceptKw("AS") != null -> ident("an alias", true)
            isName() -> ident("an alias")
            else -> null
        }
        return SqlTableRefAst(name?.let { first }, name ?: first, alias)
    }

    fun select(): SqlSelectAst {
        expectKw("SELECT")
        val distinct = acceptKw("DISTINCT") != null
        // `*` is kept as an empty column list.
        val columns = if (acceptSym("*") != null) emptyList() else commaList { column() }
        expectKw("FROM")
        val from = table()
        val joins = mutableListOf<SqlSelectAst.Join>()
        while (true) {
            val start = peek.span.start
            // Non-inner joins are skipped up to their JOIN so the issue covers, for example, `LEFT
            // OUTER JOIN`.
            if (isKw("LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL")) {
                while (acceptKw("JOIN") == null && peek.type != SqlTokenType.End) next()
                fail("Only inner joins are supported", spanFrom(start))
            }
            // INNER must be followed by JOIN; with neither word the join list ends.
            if (acceptKw("INNER") != null) expectKw("JOIN") else acceptKw("JOIN") ?: break
            val table = table()
            expectKw("ON")
            val on = mutableListOf<Pair<SqlColumnRefAst, SqlColumnRefAst>>()
            // Each join needs at least one `a = b`; further conditions are chained only by AND.
            do {
                val left = column()
                expectSym("=")
                on += left to column()
            } while (acceptKw("AND") != null)
            joins += SqlSelectAst.Join(table, on)
        }
        val where = if (acceptKw("WHERE") != null) condition(true) else null
        val groupBy = if (acceptKw("GROUP") != null) expectKw("BY").let { commaList { column() } } else emptyList()
        val orderBy = if (acceptKw("ORDER") == null) emptyList() else {
            expectKw("BY")
            commaList {
                // ASC is optional and is consumed when present; without DESC the direction is Asc.
                column() to if (acceptKw("DESC") != null) SortDirection.Desc else SortDirection.Asc.also { acceptKw("ASC") }
            }
        }
        val limit = when {
            acceptKw("LIMIT") != null -> rowCount()
            acceptKw("FETCH") != null -> {
                expectKw("FIRST", "NEXT")
                // Both `ROWS` and `ROW` are accepted, followed by ONLY.
                rowCount().also { expectKw("ROWS", "ROW"); expectKw("ONLY") }
            }
            else -> null
        }
        // One trailing semicolon is allowed.
        val semicolon = acceptSym(";")
        if (peek.type != SqlTokenType.End) {
            // With a semicolon and more text, the span runs from the extra token to the token just
            // before End.
            if (semicolon != null) fail("Only one statement can be read", SqlSpan(peek.span.start, tokens[tokens.size - 2].span.end))
            expected("end of statement")
        }
        return SqlSelectAst(distinct, columns, from, joins, where, groupBy, orderBy, limit)
    }

    /**
     * The number must fit an Int; `10.5` or a too-large count fails with "Expected a row count"
     * without consuming the token.
     */
    private fun rowCount(): Int =
        peek.text.takeIf { peek.type == SqlTokenType.Number }?.toIntOrNull()?.also { next() } ?: expected("a row count")

    /** OR of ANDs (or, with [or] false, AND of terms); a parenthesised condition stays one node. */
    private fun condition(or: Boolean): SqlConditionAst {
        // The OR level takes AND groups as its parts, and the AND level takes terms, so AND binds
        // tighter: `a = 1 OR b = 2 AND c = 3` gives Or[a = 1, And[b = 2, c = 3]].
        val part = { if (or) condition(false) else term() }
        val parts = mutableListOf(part())
        while (acceptKw(if (or) "OR" else "AND") != null) parts += part()
        // A single part is returned unwrapped, so no one-child And or Or node is built.
        return parts.singleOrNull() ?: if (or) SqlConditionAst.Or(parts) else SqlConditionAst.And(parts)
    }

    private fun term(): SqlConditionAst {
        // A parenthesised term restarts at the OR level and must be closed.
        if (acceptSym("(") == null) return predicate()
        return condition(true).also { expectSym(")") }
    }

    private fun predicate(): SqlConditionAst.Predicate {
        val column = column()
        var escape = false
        // Shared by LIKE, NOT LIKE and ILIKE; it records in [escape] whether `ESCAPE '!'` followed
        // the pattern.
        val like = { op: FilterOp ->
            val pattern = literal()
            if (acceptKw("ESCAPE") != null) {
                val e = literal()
                // Only a text literal of exactly `!` is accepted as the escape.
                if (e.form != LiteralForm.Text || e.text != "!") fail("Only ESCAPE '!' is supported", e.span)
                escape = true
            }
            op to listOf(pattern)
        }
        val comparison = COMPARISONS[peek.text].takeIf { peek.type == SqlTokenType.Symbol }
        val (op, values) = when {
            comparison != null -> next().let { comparison to listOf(literal()) }
            // `IS NULL` and `IS NOT NULL` carry no values.
            acceptKw("IS") != null -> {
                val op = if (acceptKw("NOT") != null) FilterOp.IsNotNull else FilterOp.IsNull
                expectKw("NULL")
                op to emptyList()
            }
            acceptKw("BETWEEN") != null -> {
                val low = literal()
                expectKw("AND")
                FilterOp.Between to listOf(low, literal())
            }
            acceptKw("ILIKE") != null -> like(FilterOp.Ilike)
            // NOT is read only before IN or LIKE.
            acceptKw("NOT") != null -> when {
                acceptKw("IN") != null -> FilterOp.NotIn to literalList()
                acceptKw("LIKE") != null -> like(FilterOp.NotLike)
                else -> expected("IN or LIKE")
            }
            acceptKw("IN") != null -> FilterOp.In to literalList()
            acceptKw("LIKE") != null -> like(FilterOp.Like)
            else -> expected("an operator")
        }
        // The predicate span runs from the column to the last consumed token.
        return SqlConditionAst.Predicate(column, op, values, spanFrom(column.span.start), escape)
    }

    private fun literalList(): List<SqlLiteralAst> {
        expectSym("(")
        return commaList { literal() }.also { expectSym(")") }
    }

    private fun literal(): SqlLiteralAst {
        val start = peek.span.start
        // A leading minus is allowed only before a number and is folded into its text, so `- 5`
        // becomes `-5` with a span starting at the minus.
        val minus = acceptSym("-") != null
        val t = peek
        return when {
            t.type == SqlTokenType.Number -> SqlLiteralAst(LiteralForm.Number, (if (minus) "-" else "") + next().text, spanFrom(start))
            minus -> expected("a number")
            // Text literals take the token's value rather than its written text.
            t.type == SqlTokenType.Text -> SqlLiteralAst(LiteralForm.Text, next().value, t.span)
            // Booleans are normalised to lower case.
            isKw("TRUE", "FALSE") -> SqlLiteralAst(LiteralForm.Bool, next().text.lowercase(), t.span)
            else -> expected("a value")
        }
    }
}
