/*
 * Encodes a query timeout in seconds as a plain JSON int, and decodes it from the raw JSON element
 * instead of asking for an Int, so bad input yields a value rather than an exception.
 */
package com.zalvefen.model

import java.math.BigDecimal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal object QueryTimeoutSecondsSerializer : KSerializer<Int> {
    /**
     * These bounds let oversized numbers be compared exactly before conversion, since toInt would
     * wrap them.
     */
    private val minInt = BigDecimal(Int.MIN_VALUE)
    private val maxInt = BigDecimal(Int.MAX_VALUE)

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.zalvefen.model.QueryTimeoutSeconds", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }

    // Lenient: anything that is not an integral JSON number falls back to 10; out-of-range values are clamped.
    override fun deserialize(decoder: Decoder): Int {
        // A decoding failure or a non-JSON decoder gives null here, which also ends at the
        // default.
        val element: JsonElement? = runCatching {
            (decoder as? JsonDecoder)?.decodeJsonElement()
        }.getOrNull()
        val primitive = element as? JsonPrimitive ?: return 10

        // A quoted number such as "30" is refused even though its content would parse.
        if (primitive.isString) return 10

        val value = primitive.content.toBigDecimalOrNull() ?: return 10
        // Stripping zeros lets 5.0 or 1e2 count as whole, while 2.5 keeps scale 1 and falls back.
        if (value.stripTrailingZeros().scale() > 0) return 10
        return when {
            value > maxInt -> Int.MAX_VALUE
            value < minInt -> Int.MIN_VALUE
            else -> value.toInt()
        }
    }
}
