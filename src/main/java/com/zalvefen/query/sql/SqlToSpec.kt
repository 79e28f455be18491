/*
 * Turns SQL text into a spec in two stages: it parses the text into a select tree, then builds
 * against the schema and dialect. A failure at either stage comes back as a Failure holding one
 * issue.
 */
package com.zalvefen.query.sql

import com.zalvefen.model.Dialect
import com.zalvefen.model.Schema

fun parseSqlToSpec(
    sql: String,
    dialect: Dialect,
    schema: Schema,
    defaultSchema: String?,
    mySqlBackslashEscapes: Boolean? = null
): SqlParseResult {
    val parse = parseSqlStatement(sql, dialect, mySqlBackslashEscapes)
    return when (parse) {
        is SqlStatementResult.Fail -> SqlParseResult.Failure(listOf(parse.issue))
        is SqlStatementResult.Ok -> {
            try {
                SqlSpecBuilder(dialect, schema, defaultSchema, parse.ast).build()
            } catch (ex: SqlParseException) {
                SqlParseResult.Failure(listOf(ex.issue))
            }
        }
    }
}
