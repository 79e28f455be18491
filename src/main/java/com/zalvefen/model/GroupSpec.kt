/*
 * Serializable pair of table alias and column; the alias is encoded under the key table_alias.
 */
package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupSpec(
    @SerialName("table_alias") val tableAlias: String,
    val column: String,
)
