package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One cell of a result row, typed by the JDBC value it was read from. */
@Serializable
sealed class ResultCell {
    @Serializable
    @SerialName("null")
    data object Null : ResultCell()

    @Serializable
    @SerialName("integer")
    data class IntegerCell(val value: Long) : ResultCell()

    @Serializable
    @SerialName("float")
    data class FloatCell(val value: Double) : ResultCell()

    /** Exact numbers keep their decimal text, so no digit is lost to a Double. */
    @Serializable
    @SerialName("decimal")
    data class DecimalCell(val value: String) : ResultCell()

    @Serializable
    @SerialName("bool")
    data class BoolCell(val value: Boolean) : ResultCell()

    /** Text, and every other value (dates, times, binary) in its text form. */
    @Serializable
    @SerialName("text")
    data class TextCell(val value: TextValue) : ResultCell()

    /** True when the cell's text was cut at the cell size cap. */
    fun wasTruncated(): Boolean = this is TextCell && value.truncated
}

/** Warning of a result whose rows were cut at the 10 MiB byte budget. */
fun byteBudgetTruncationWarning(): String =
    "Result exceeded 10485760 bytes; the remaining rows were not returned"
