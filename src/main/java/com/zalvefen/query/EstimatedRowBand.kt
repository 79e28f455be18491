package com.zalvefen.query

/**
 * Coarse band for an estimated row count. Entries run from the smallest estimated row count to the
 * largest.
 */
enum class EstimatedRowBand {
    Low,
    Material,
    High,
}
