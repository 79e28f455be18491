package com.zalvefen.explore

/**
 * One dimension bucket of a pivot axis: its [key], display [label], the [sortKey] used for ordering, and an
 * optional numeric [ordinal].
 */
data class ExploreBucket(val key: String, val label: String, val sortKey: String, val ordinal: Double?)
