package com.zalvefen.model

import kotlinx.serialization.Serializable

/** How the text of a [FilterLiteral] is read when it is bound or inlined. */
@Serializable
enum class LiteralKind {
    Text,
    Date,
    DateTime,
    Int,
    Decimal,
    Float,
    Bool,
}
