/*
 * One lexed token with its source span; value defaults to the raw text.
 */
package com.zalvefen.query.sql

data class SqlToken(
    val type: SqlTokenType,
    val text: String,
    val span: SqlSpan,
    val value: String = text,
    val error: String? = null
)
