package com.zalvefen.query

import com.zalvefen.model.Dialect

private val plainIdentifier = Regex("[A-Za-z_][A-Za-z0-9_]*")

/**
 * Quotes [name] only where the dialect needs it: when unquoted folding (lower case on Postgres,
 * upper case on Db2) would change it, or when it is not a plain identifier.
 */
fun quoteIfRequired(name: String, dialect: Dialect): String {
    val folded = when (dialect) {
        Dialect.Postgres -> name.lowercase()
        Dialect.Db2 -> name.uppercase()
    }
    return if (name == folded && plainIdentifier.matches(name)) name else name.quote(dialect)
}

/** Always quotes, doubling embedded quotes; both dialects take double-quoted identifiers. */
fun String.quote(dialect: Dialect): String = when (dialect) {
    Dialect.Postgres, Dialect.Db2 -> "\"" + replace("\"", "\"\"") + "\""
}

fun tableAliasSeparator(dialect: Dialect): String = when (dialect) {
    Dialect.Postgres, Dialect.Db2 -> " AS "
}

/** Neither dialect limits rows in the select list; both do it at the end of the statement. */
fun rowLimitSelectPrefix(dialect: Dialect, limit: Int?): String = when (dialect) {
    Dialect.Postgres, Dialect.Db2 -> ""
}

/** The statement suffix that caps rows; nothing for a null limit. */
fun rowLimitSuffix(dialect: Dialect, limit: Int?): String = when {
    limit == null -> ""
    dialect == Dialect.Postgres -> "\nLIMIT $limit"
    else -> "\nFETCH FIRST $limit ROWS ONLY"
}

/** The parameter marker for the [index]th (1-based) bound value; both JDBC drivers take `?`. */
fun placeholder(index: Int, dialect: Dialect): String = when (dialect) {
    Dialect.Postgres, Dialect.Db2 -> "?"
}
