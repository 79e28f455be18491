package com.zalvefen.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime

/** A parameter bound to a placeholder of a [CompiledQuery]: one case per [LiteralKind]. */
sealed class BindValue {
    data class Text(val value: String) : BindValue()

    data class Date(val value: LocalDate) : BindValue()

    data class DateTime(val value: LocalDateTime) : BindValue()

    data class Int(val value: Long) : BindValue()

    data class Decimal(val value: BigDecimal) : BindValue()

    data class Float(val value: Double) : BindValue()

    data class Bool(val value: Boolean) : BindValue()

    companion object {
        /** Parses the literal's text by its kind; fails with a readable message when it does not parse. */
        fun fromLiteral(literal: FilterLiteral): Result<BindValue> {
            val text = literal.text.trim()
            val value: BindValue? = when (literal.kind) {
                LiteralKind.Text -> Text(literal.text)
                LiteralKind.Date -> runCatching { Date(LocalDate.parse(text)) }.getOrNull()
                // Accepts both the ISO 'T' and the SQL space between date and time.
                LiteralKind.DateTime -> runCatching { DateTime(LocalDateTime.parse(text.replace(' ', 'T'))) }.getOrNull()
                LiteralKind.Int -> text.toLongOrNull()?.let(::Int)
                LiteralKind.Decimal -> text.toBigDecimalOrNull()?.let(::Decimal)
                LiteralKind.Float -> text.toDoubleOrNull()?.takeIf { it.isFinite() }?.let(::Float)
                LiteralKind.Bool -> parseBoolLiteral(text)?.let(::Bool)
            }
            return value?.let { Result.success(it) }
                ?: Result.failure(IllegalArgumentException("'${literal.text}' is not a valid ${literal.kind} value"))
        }
    }
}
