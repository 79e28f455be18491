/*
 * Pairs an access-path state with a flag for an incompatible OR branch.
 */
package com.zalvefen.query

internal data class AccessPathAnalysis(
    val state: AccessPathState,
    val hasIncompatibleOrBranch: Boolean,
)
