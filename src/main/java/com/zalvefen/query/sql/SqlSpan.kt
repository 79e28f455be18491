package com.zalvefen.query.sql

/** Offsets [start] (inclusive) to [end] (exclusive) of a piece of the SQL text. */
data class SqlSpan(val start: Int, val end: Int)
