package com.zalvefen.query.sql

/** Kind of a [SqlToken]; keywords are [Ident] tokens, told apart by their text. */
enum class SqlTokenType {
    Ident,
    QuotedIdent,
    Text,
    Number,
    Symbol,
    End,
}
