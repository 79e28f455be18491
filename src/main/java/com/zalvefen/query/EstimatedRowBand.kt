package com.zalvefen.query

/**
 * Coarse band for an estimated row count.
 */
enum class EstimatedRowBand {
    /**
     * Entries run from the smallest estimated row count to the largest.
     */
    Low,
    Material,
    High,
}
