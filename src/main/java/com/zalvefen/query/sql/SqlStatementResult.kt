/*
 * Holds either a parsed select tree or the one issue that stopped parsing.
 */
package com.zalvefen.query.sql

sealed class SqlStatementResult {
    data class Ok(val ast: SqlSelectAst) : SqlStatementResult()
    data class Fail(val issue: SqlIssue) : SqlStatementResult()
}
