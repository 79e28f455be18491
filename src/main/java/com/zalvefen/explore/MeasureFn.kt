package com.zalvefen.explore

import kotlinx.serialization.Serializable

/** Aggregate of a pivot measure over one bucket's cells; see [aggregateMeasure]. */
@Serializable
enum class MeasureFn {
    Count,
    CountNumbers,
    CountDistinct,
    Sum,
    Avg,
    Min,
    Max,
    Product,
    StdDev,
    StdDevPopulation,
    Variance,
    VariancePopulation,
}
