package com.zalvefen.explore

import kotlinx.serialization.Serializable

/**
 * Numeric-comparison and ranking operators for value filters. Constants encode by name, so renaming
 * any of them breaks previously serialized values.
 */
@Serializable
enum class ValueFilterOp {
    GreaterThan,
    GreaterThanOrEqual,
    LessThan,
    LessThanOrEqual,
    Between,
    Top,
    Bottom,
}
