package com.zalvefen.explore

import kotlinx.serialization.Serializable

/** "Show values as" calculation modes. */
@Serializable
enum class ShowAsMode {
    /**
     * Entries are serialized by name, so renaming one breaks data encoded earlier.
     */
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
