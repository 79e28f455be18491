/*
 * Pairs a left column name with a right column name in a join.
 */
package com.zalvefen.schema

data class JoinColumnPair(val leftColumn: String, val rightColumn: String)
