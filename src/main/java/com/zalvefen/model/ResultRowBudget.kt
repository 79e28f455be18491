package com.zalvefen.model

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Enforces the result byte budget across a stream of rows one at a time.
 * @see accept
 * @see toResult
 */
internal class ResultRowBudget {
    private val kept = mutableListOf<List<ResultCell>>()

    private var encodedBytes = 0
    private var resultTruncated = false
    private var cellTruncated = false

    /**
     * Keep [row] if it fits in the remaining budget.
     * On a row that doesn't fit, record a result-level truncation.
     * @return `true` if the row was kept, `false` if it doesn't fit in the budget.
     */
    fun accept(row: List<ResultCell>): Boolean {
        val encoded = rowJson.encodeToString(row).toByteArray(Charsets.UTF_8).size
        // The limit is 10,485,760 bytes (10 MiB) of UTF-8 JSON, summed over kept rows only; a
        // rejected row adds nothing.
        if (encodedBytes + encoded > 10_485_760) {
            // Rejection does not close the budget: a later, smaller row can still be kept.
            resultTruncated = true
            return false
        }

        // This flag stays set once true and only counts rows that are actually kept.
        cellTruncated = cellTruncated || row.any { it.wasTruncated() }
        encodedBytes += encoded

        kept += row
        return true
    }

    fun toResult(columns: List<ResultColumn>): QueryResult {
        val warnings = buildList {
            if (cellTruncated) add("One or more cells exceeded 1048576 bytes and were truncated")
            if (resultTruncated) add(byteBudgetTruncationWarning())
        }

        return QueryResult(
            columns,
            kept,
            kept.size,
            resultTruncated,
            warnings,
        )
    }

    private companion object {
        val rowJson = Json {
            encodeDefaults = true
            // Lets NaN or infinite values encode instead of throwing.
            allowSpecialFloatingPointValues = true
        }
    }
}
