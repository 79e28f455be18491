/*
 * Pairs a table alias and column name with the alias used in results.
 */
package com.zalvefen.query

data class ValidatedColumn(
    val tableAlias: String,
    val column: String,
    val resultAlias: String,
)
