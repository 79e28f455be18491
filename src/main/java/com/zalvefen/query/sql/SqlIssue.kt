package com.zalvefen.query.sql

/** Why the SQL could not be read as a query spec, and the text at fault. */
data class SqlIssue(val message: String, val span: SqlSpan)
