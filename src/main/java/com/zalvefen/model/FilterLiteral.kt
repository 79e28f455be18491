package com.zalvefen.model

import kotlinx.serialization.Serializable

/** A filter operand as the user typed it, read by its [kind]. */
@Serializable
data class FilterLiteral(
    val kind: LiteralKind,
    val text: String,
)

/** Reads a boolean literal; null when the text is neither a true nor a false spelling. */
fun parseBoolLiteral(text: String): Boolean? = when (text.trim().lowercase()) {
    "true", "t", "1", "yes" -> true
    "false", "f", "0", "no" -> false
    else -> null
}
