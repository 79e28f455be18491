package com.zalvefen.query.sql

/**
 * One suggestion; label and insertText are kept apart so they may differ.
 */
data class SqlCompletionItem(
    val label: String,
    val insertText: String,
    val kind: SqlCompletionKind,
    /**
     * Optional secondary label for the item.
     */
    val detail: String? = null,
)
