/*
 * Serializable two-value enum; kotlinx.serialization encodes each constant by its name, And or Or.
 */
package com.zalvefen.model

import kotlinx.serialization.Serializable

@Serializable
enum class GroupConnector {
    And,
    Or,
}
