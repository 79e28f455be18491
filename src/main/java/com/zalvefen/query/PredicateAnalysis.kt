/*
 * Groups a predicate's constant verdict with its filter leaves and optional, nullable branch
 * lists.
 */
package com.zalvefen.query

import com.zalvefen.model.FilterSpec

data class PredicateAnalysis(
    val constant: PredicateConstant,
    val leaves: List<FilterSpec>,
    val branches: List<List<FilterSpec>>?,
)
