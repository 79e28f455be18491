package com.zalvefen.query.sql

/** `[qualifier.]name` reference to a column. */
data class SqlColumnRefAst(val qualifier: SqlIdent?, val name: SqlIdent) {
    /**
     * Starts at the qualifier when present, so `t.id` spans `t` through `id`.
     */
    val span: SqlSpan
        get() =
            SqlSpan((qualifier ?: name).span.start, name.span.end)
}
