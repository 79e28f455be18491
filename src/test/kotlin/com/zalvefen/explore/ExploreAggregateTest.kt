/*
 * Runs aggregateMeasure for every MeasureFn over one mixed column, and checks the callback through
 * which it reports cells it could not read as numbers. The fixture holds integer 2, a null, the
 * texts abc and 6, float 4.0 and decimal 2.00.
 */
package com.zalvefen.explore

import com.zalvefen.model.ResultCell
import com.zalvefen.model.TextValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ExploreAggregateTest {
    private fun text(v: String) = ResultCell.TextCell(TextValue(v, false))

    private val cells = listOf(ResultCell.IntegerCell(2), ResultCell.Null, text("abc"), ResultCell.FloatCell(4.0), text("6"), ResultCell.DecimalCell("2.00"))

    @Test
    fun `measures skip nulls and report non-numeric text`() {
        val skipped = mutableListOf<Int>()
        // Worked: five non-null cells give Count 5. The numbers read are 2, 4.0, 6 and 2.00: sum
        // 14, mean 3.5, product 96. Squared deviations from 3.5 add to 11, so the population
        // variance is 11/4 = 2.75 and the sample variance 11/3. CountDistinct 4 treats 2 and 2.00
        // as one value. Only abc is skipped.
        val results = MeasureFn.entries.associateWith { aggregateMeasure(cells, it) { n -> skipped += n } }
        assertEquals(
            mapOf(
                MeasureFn.Count to ResultCell.IntegerCell(5),
                MeasureFn.CountNumbers to ResultCell.IntegerCell(4),
                MeasureFn.CountDistinct to ResultCell.IntegerCell(4),
                MeasureFn.Sum to ResultCell.IntegerCell(14),
                MeasureFn.Avg to ResultCell.DecimalCell("3.5"),
                MeasureFn.Min to ResultCell.IntegerCell(2),
                MeasureFn.Max to text("abc"),
                MeasureFn.Product to ResultCell.IntegerCell(96),
                MeasureFn.VariancePopulation to ResultCell.FloatCell(2.75),
            ),
            results.filterKeys { it !in setOf(MeasureFn.StdDev, MeasureFn.StdDevPopulation, MeasureFn.Variance) },
        )
        assertEquals(11.0 / 3, (results.getValue(MeasureFn.Variance) as ResultCell.FloatCell).value, 1e-9)
        // Every numeric aggregate reports the one text cell it could not read, once per call.
        assertEquals(List(8) { 1 }, skipped)
    }

    @Test
    fun `empty buckets give zero counts and sums and null statistics`() {
        // A bucket holding only a null gives Sum 0 but a null Product. With one value, the sample
        // standard deviation has no n - 1 and comes out null, while the population form gives 0.0.
        val empty = listOf(ResultCell.Null)
        assertEquals(ResultCell.IntegerCell(0), aggregateMeasure(empty, MeasureFn.Sum))
        assertEquals(ResultCell.Null, aggregateMeasure(empty, MeasureFn.Product))
        assertEquals(ResultCell.Null, aggregateMeasure(listOf(ResultCell.IntegerCell(1)), MeasureFn.StdDev))
        assertEquals(ResultCell.FloatCell(0.0), aggregateMeasure(listOf(ResultCell.IntegerCell(1)), MeasureFn.StdDevPopulation))
    }
}
