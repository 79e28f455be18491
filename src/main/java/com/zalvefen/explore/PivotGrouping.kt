package com.zalvefen.explore

import kotlinx.serialization.Serializable

/** How a field's values form buckets; Exact keeps one bucket per distinct value. */
@Serializable
enum class PivotGrouping {
    Exact,
}
