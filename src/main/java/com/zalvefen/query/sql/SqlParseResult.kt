package com.zalvefen.query.sql

import com.zalvefen.model.QuerySpec

/** The spec read from SQL text, or the issues that kept it from being read. */
sealed class SqlParseResult {
    data class Success(val spec: QuerySpec) : SqlParseResult()

    data class Failure(val issues: List<SqlIssue>) : SqlParseResult()
}
