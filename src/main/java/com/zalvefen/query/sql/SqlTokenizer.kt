package com.zalvefen.query.sql

import com.zalvefen.model.Dialect

private val TOKEN = Regex("""\s+|([\p{L}_][\p{L}\p{N}_$]*)|((?:\d+(?:\.\d*)?|\.\d+)(?:[eE][+-]?\d+)?)|<>|!=|<=|>=|[=<>,.()*;-]""")

/**
 * Splits [sql] into tokens, ending with an End token. Unquoted names carry the dialect's folding as
 * their value; a token that cannot be read carries an error.
 */
internal fun tokenizeSql(sql: String, dialect: Dialect, backslashEscapes: Boolean): List<SqlToken> {
    val out = mutableListOf<SqlToken>()
    var i = 0
    while (i < sql.length) {
        val c = sql[i]
        if (c == '\'' || c == '"') {
            val scan = scanQuoted(sql, i, backslashEscapes && c == '\'')
            val ident = c == '"'
            val error = if (scan.value != null) null else "Unterminated ${if (ident) "quoted name" else "string"}"
            val type = if (ident) SqlTokenType.QuotedIdent else SqlTokenType.Text
            out += SqlToken(type, sql.substring(i, scan.end), SqlSpan(i, scan.end), scan.value.orEmpty(), error)
            i = scan.end
            continue
        }
        val m = TOKEN.matchAt(sql, i)
        if (m == null) {
            out += SqlToken(SqlTokenType.Symbol, "$c", SqlSpan(i, i + 1), error = "Unexpected character '$c'")
            i++
            continue
        }
        i = m.range.last + 1
        val span = SqlSpan(m.range.first, i)
        out += when {
            c.isWhitespace() -> continue
            m.groups[1] != null -> SqlToken(
                SqlTokenType.Ident,
                m.value,
                span,
                if (dialect == Dialect.Postgres) m.value.lowercase() else m.value.uppercase(),
            )
            m.groups[2] != null -> SqlToken(SqlTokenType.Number, m.value, span)
            else -> SqlToken(SqlTokenType.Symbol, m.value, span)
        }
    }
    return out + SqlToken(SqlTokenType.End, "", SqlSpan(sql.length, sql.length))
}

/**
 * Scans the quoted text opening at [start]; a doubled quote stands for one, and with [backslash] a
 * backslash takes the next character as it is. The value is null when the quote is not closed.
 */
internal fun scanQuoted(sql: String, start: Int, backslash: Boolean): QuotedScan {
    val quote = sql[start]
    val value = StringBuilder()
    var i = start + 1
    while (i < sql.length) {
        val c = sql[i]
        when {
            backslash && c == '\\' && i + 1 < sql.length -> value.append(sql[++i])
            c != quote -> value.append(c)
            sql.getOrNull(i + 1) == quote -> value.append(sql[++i])
            else -> return QuotedScan(i + 1, value.toString())
        }
        i++
    }
    return QuotedScan(sql.length, null)
}
