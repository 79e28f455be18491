/*
 * Enumerates the categories a SqlCompletionItem's kind can take.
 */
package com.zalvefen.query.sql

enum class SqlCompletionKind {
    Keyword,
    Table,
    Column,
    Alias,
    SchemaName,
}
