package com.zalvefen.explore

/** A result column name as a label: words split at underscores and case changes, each capitalized. */
fun displayColumnLabel(column: String): String =
    column.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
        .split('_', ' ')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
