package com.zalvefen.explore

import kotlinx.serialization.Serializable

/**
 * "Show values as" calculation modes. Entries are serialized by name, so renaming one breaks data
 * encoded earlier.
 */
@Serializable
enum class ShowAsMode {
    Value,
    PercentGrandTotal,
    PercentRowTotal,
    PercentColumnTotal,
    PercentParent,
    DifferenceFrom,
    PercentDifferenceFrom,
    RunningTotal,
    PercentRunningTotal,
    RankAscending,
    RankDescending,
}
