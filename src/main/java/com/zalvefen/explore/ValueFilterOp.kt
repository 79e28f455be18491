package com.zalvefen.explore

import kotlinx.serialization.Serializable

/** Numeric-comparison and ranking operators for value filters. */
@Serializable
enum class ValueFilterOp {
    /**
     * Constants encode by name, so renaming any of them breaks previously serialized values.
     */
    GreaterThan,
    GreaterThanOrEqual,
    LessThan,
    LessThanOrEqual,
    Between,
    Top,
    Bottom,
}
