package com.zalvefen.query.sql

/**
 * Form of a SQL literal: text, number or boolean.
 */
internal enum class LiteralForm { Text, Number, Bool }
