package com.zalvefen.query.sql

/** Stops parsing or spec building at the first [issue]. */
class SqlParseException(val issue: SqlIssue) : Exception(issue.message)

/** Stops the parser or the spec builder with one issue at [span]. */
internal fun fail(message: String, span: SqlSpan): Nothing = throw SqlParseException(SqlIssue(message, span))
