/*
 * Serializable set of six aggregate functions, from counts to extremes.
 */
package com.zalvefen.explore

import kotlinx.serialization.Serializable

@Serializable
enum class WorksheetAggregateFn {

    Count,

    CountDistinct,

    Sum,

    Average,

    Minimum,

    Maximum,
}
