package com.zalvefen.query.sql

/** Stops parsing or spec building at the first [issue]. */
class SqlParseException(val issue: SqlIssue) : Exception(issue.message)
