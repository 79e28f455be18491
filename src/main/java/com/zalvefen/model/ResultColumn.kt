/*
 * Describes one query-result output column, serialized with its type under the JSON key data_type.
 */
package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Output column in a query result. */
@Serializable
data class ResultColumn(
    val name: String,
    @SerialName("data_type") val dataType: String,
) {
    companion object {
        /**
         * Passes both arguments straight to the constructor in the same order.
         */
        fun of(name: String, dataType: String) = ResultColumn(name, dataType)
    }
}
