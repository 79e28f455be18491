package com.zalvefen.query.sql

/** A literal operand; [text] is the unquoted value of a string, the number as written, or `true`/`false`. */
data class SqlLiteralAst(val form: LiteralForm, val text: String, val span: SqlSpan)
