package com.zalvefen.model

/** A compiled query: SQL text plus its ordered bind params. */
data class CompiledQuery(
    val sql: String,
    val params: List<BindValue>,
)
