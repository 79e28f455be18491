package com.zalvefen.explore

/**
 * One leaf in the pivot's column tree, carrying its full root-to-leaf path.
 */
data class PivotColumnLeaf(
    val pathKey: String,
    val labels: List<String>,
    val isSubtotal: Boolean,
    val isGrandTotal: Boolean
)
