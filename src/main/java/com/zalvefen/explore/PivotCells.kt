package com.zalvefen.explore

import com.zalvefen.model.ResultCell
import java.math.BigDecimal
import java.math.MathContext

/** The number a cell holds; numeric text counts, anything else (null, bool, other text) is null. */
fun resultCellDecimal(cell: ResultCell): BigDecimal? = when (cell) {
    is ResultCell.IntegerCell -> BigDecimal.valueOf(cell.value)
    is ResultCell.FloatCell -> if (cell.value.isFinite()) BigDecimal.valueOf(cell.value) else null
    is ResultCell.DecimalCell -> cell.value.trim().toBigDecimalOrNull()
    is ResultCell.TextCell -> cell.value.text.trim().toBigDecimalOrNull()
    is ResultCell.BoolCell, ResultCell.Null -> null
}

/** Mean of [values] to 34 significant digits; null when there are none. */
fun average(values: List<BigDecimal>): BigDecimal? =
    if (values.isEmpty()) null else values.fold(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal(values.size), MathContext.DECIMAL128)

/** Integral values become an integer cell, others keep their exact digits. */
fun toPivotResultCell(value: BigDecimal): ResultCell {
    val stripped = value.stripTrailingZeros()
    return if (stripped.scale() <= 0 && stripped.precision() - stripped.scale() <= 18) {
        ResultCell.IntegerCell(stripped.longValueExact())
    } else {
        ResultCell.DecimalCell(stripped.toPlainString())
    }
}

/** Orders nulls first, then booleans, numbers by value, and text; numeric text stays text. */
fun comparePivotCells(a: ResultCell, b: ResultCell): Int {
    val rank = cellRank(a).compareTo(cellRank(b))
    if (rank != 0) return rank
    return when {
        a is ResultCell.BoolCell && b is ResultCell.BoolCell -> a.value.compareTo(b.value)
        a is ResultCell.TextCell && b is ResultCell.TextCell -> a.value.text.compareTo(b.value.text)
        a is ResultCell.Null -> 0
        else -> compareValues(resultCellDecimal(a), resultCellDecimal(b))
    }
}

private fun cellRank(cell: ResultCell): Int = when (cell) {
    ResultCell.Null -> 0
    is ResultCell.BoolCell -> 1
    is ResultCell.IntegerCell, is ResultCell.FloatCell, is ResultCell.DecimalCell -> 2
    is ResultCell.TextCell -> 3
}

/** Identity of a cell's value across cell types: 1, 1.0 and 1.00 are one key. */
fun pivotCellKey(cell: ResultCell): String = when (cell) {
    ResultCell.Null -> "null"
    is ResultCell.BoolCell -> "bool:${cell.value}"
    is ResultCell.TextCell -> "text:${cell.value.text}"
    else -> resultCellDecimal(cell)?.let { "number:${it.stripTrailingZeros().toPlainString()}" } ?: "number:$cell"
}
