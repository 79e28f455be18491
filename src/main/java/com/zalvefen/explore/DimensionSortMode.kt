package com.zalvefen.explore

import kotlinx.serialization.Serializable

/** How dimension buckets are ordered. */
@Serializable
enum class DimensionSortMode { SourceOrder, LabelAscending, LabelDescending, ValueAscending, ValueDescending, }
