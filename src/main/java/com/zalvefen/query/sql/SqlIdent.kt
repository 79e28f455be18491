package com.zalvefen.query.sql

/** A name as the database sees it: quoted names keep their case, unquoted ones are folded by the dialect. */
data class SqlIdent(val name: String, val span: SqlSpan)
