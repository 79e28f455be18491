package com.zalvefen.query.sql

/**
 * Form of a SQL literal: text, number or boolean.
 */
enum class LiteralForm { Text, Number, Bool }
