package com.zalvefen.explore

import com.zalvefen.model.ResultCell
import java.math.BigDecimal
import kotlin.math.sqrt

/**
 * Aggregate one bucket's cells with [fn].
 *
 * Null cells are dropped first. An empty defined input yields [ResultCell.IntegerCell]`(0)` for the counts,
 * the zero cell for SUM, and [ResultCell.Null] for the other value aggregates. Numeric aggregates decode cells
 * with [resultCellDecimal] and skip the cells it cannot decode; the exact subset uses [BigDecimal] while AVG
 * uses [average]. Each call reports how many cells a numeric aggregate skipped via [onNonNumericSkipped].
 * MIN/MAX compare with [comparePivotCells] and keep the first extreme on ties; COUNT DISTINCT dedupes by
 * [pivotCellKey].
 */
fun aggregateMeasure(
    cells: List<ResultCell>,
    fn: MeasureFn,
    onNonNumericSkipped: (Int) -> Unit = {},
): ResultCell {
    // Nulls are dropped before any branch, so they never count toward COUNT and are never reported
    // as skipped non-numeric cells.
    val concrete = cells.filterNot { it is ResultCell.Null }
    return when (fn) {
        MeasureFn.Count -> ResultCell.IntegerCell(concrete.size.toLong())
        // Counts only the cells that decode as numbers.
        MeasureFn.CountNumbers -> ResultCell.IntegerCell(
            aggregateMeasureDecimals(concrete, onNonNumericSkipped).size.toLong(),
        )
        MeasureFn.CountDistinct -> ResultCell.IntegerCell(concrete.map { pivotCellKey(it) }.distinct().size.toLong())
        MeasureFn.Sum -> {
            val total = aggregateMeasureDecimals(concrete, onNonNumericSkipped).fold(BigDecimal.ZERO) { acc, v -> acc + v }
            toPivotResultCell(total)
        }
        MeasureFn.Avg -> average(aggregateMeasureDecimals(concrete, onNonNumericSkipped))
            ?.let { toPivotResultCell(it) } ?: ResultCell.Null
        // An empty defined input makes minWithOrNull return null, which becomes NULL here and for
        // MAX.
        MeasureFn.Min -> concrete.minWithOrNull { a, b -> comparePivotCells(a, b) } ?: ResultCell.Null
        MeasureFn.Max -> concrete.maxWithOrNull { a, b -> comparePivotCells(a, b) } ?: ResultCell.Null
        // With no numeric cell to multiply, PROD yields NULL.
        MeasureFn.Product -> {
            val values = aggregateMeasureDecimals(concrete, onNonNumericSkipped)
            if (values.isEmpty()) {
                ResultCell.Null
            } else {
                // The fold starts at ONE, so the empty case is handled above to yield NULL rather
                // than 1.
                toPivotResultCell(values.fold(BigDecimal.ONE) { acc, v -> acc * v })
            }
        }
        // STDDEV/VARIANCE are always `FloatCell` and NULL below their minimum defined-row count; see [statistic].
        MeasureFn.StdDev -> statistic(aggregateMeasureDecimals(concrete, onNonNumericSkipped), sample = true, squareRoot = true)
        MeasureFn.StdDevPopulation -> statistic(aggregateMeasureDecimals(concrete, onNonNumericSkipped), sample = false, squareRoot = true)
        MeasureFn.Variance -> statistic(aggregateMeasureDecimals(concrete, onNonNumericSkipped), sample = true, squareRoot = false)
        MeasureFn.VariancePopulation -> statistic(aggregateMeasureDecimals(concrete, onNonNumericSkipped), sample = false, squareRoot = false)
    }
}

/**
 * STDDEV/VARIANCE (sample when [sample], population otherwise; [squareRoot] = SQRT of the variance, i.e.
 * STDDEV vs VARIANCE) over a bucket's already-decoded values. Always a [ResultCell.FloatCell], and NULL below
 * each's minimum count — sample needs `>= 2` (`n-1` denominator is zero for `n=1`), population needs `>= 1`
 * (divides by `n`).
 *
 * Computed two-pass in [Double]: the mean first, then the sum of squared deviations.
 */
private fun statistic(values: List<BigDecimal>, sample: Boolean, squareRoot: Boolean): ResultCell {
    // Sample statistics need two values because the n-1 denominator is zero for one; population
    // allows one value, which gives a variance of 0.0.
    if (values.isEmpty() || (sample && values.size < 2)) return ResultCell.Null
    val doubles = values.map { it.toDouble() }
    val mean = doubles.average()
    val denominator = if (sample) doubles.size - 1 else doubles.size
    var sumSq = 0.0
    for (value in doubles) {
        sumSq += (value - mean) * (value - mean)
    }
    // For values 2 and 4 the mean is 3 and sumSq is 2, so sample variance is 2.0 and population
    // variance is 1.0.
    val variance = sumSq / denominator
    return ResultCell.FloatCell(if (squareRoot) sqrt(variance) else variance)
}

/**
 * Decode each non-null cell with [resultCellDecimal] for the numeric aggregates, skipping the cells it can't
 * decode and reporting their count once per call.
 */
private fun aggregateMeasureDecimals(
    concrete: List<ResultCell>,
    onNonNumericSkipped: (Int) -> Unit,
): List<BigDecimal> {
    val values = concrete.mapNotNull { resultCellDecimal(it) }
    val skipped = concrete.size - values.size
    // The callback fires only when something was skipped, and each numeric branch decodes once, so
    // it runs at most once per aggregation.
    if (skipped > 0) {
        onNonNumericSkipped(skipped)
    }
    return values
}
