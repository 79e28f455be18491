/*
 * Bundles completion items with a replaceStart and replaceEnd offset pair.
 */
package com.zalvefen.query.sql

data class SqlCompletionResult(
    val items: List<SqlCompletionItem>,
    val replaceStart: Int,
    val replaceEnd: Int,
)
