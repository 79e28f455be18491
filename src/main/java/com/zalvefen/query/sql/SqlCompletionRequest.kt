package com.zalvefen.query.sql

import com.zalvefen.model.Dialect
import com.zalvefen.model.Schema

/**
 * Both schema and defaultSchema may be null, as may mySqlBackslashEscapes.
 */
data class SqlCompletionRequest(
    val text: String,
    val caret: Int,
    val dialect: Dialect,
    val schema: Schema?,
    val defaultSchema: String?,
    /**
     * Whether backslash escapes apply in MySQL string literals, if known.
     */
    val mySqlBackslashEscapes: Boolean? = null,
)
