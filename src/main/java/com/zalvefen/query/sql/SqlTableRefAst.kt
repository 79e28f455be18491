/*
 * A table reference whose span runs from the schema start (or the name start) to the alias end (or
 * the name end).
 */
package com.zalvefen.query.sql

data class SqlTableRefAst(
    val schema: SqlIdent?,
    val name: SqlIdent,
    val alias: SqlIdent?
) {
    val span: SqlSpan
        get() = SqlSpan((schema ?: name).span.start, (alias ?: name).span.end)
}
