package com.zalvefen.model

import kotlinx.serialization.Serializable

/** Operator of a filter leaf: SQL comparisons, LIKE forms, list and range tests, and friendly text patterns. */
@Serializable
enum class FilterOp {
    Eq,
    NotEq,
    Lt,
    Lte,
    Gt,
    Gte,
    Like,
    NotLike,
    Ilike,
    In,
    NotIn,
    Between,
    IsNull,
    IsNotNull,
    IsEmpty,
    IsNotEmpty,
    Contains,
    StartsWith,
    EndsWith,
    ContainsIgnoreCase,
}

/** The SQL operator of an op that has a direct one; null for the ops rendered by their own rule. */
fun sqlOperator(op: FilterOp): String? = when (op) {
    FilterOp.Eq -> "="
    FilterOp.NotEq -> "<>"
    FilterOp.Lt -> "<"
    FilterOp.Lte -> "<="
    FilterOp.Gt -> ">"
    FilterOp.Gte -> ">="
    FilterOp.Like -> "LIKE"
    FilterOp.NotLike -> "NOT LIKE"
    else -> null
}
