package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueryResult(
    val columns: List<ResultColumn>,
    val rows: List<List<ResultCell>>,
    @SerialName("row_count")
    val rowCount: Int,
    val truncated: Boolean,
    val warnings: List<String>,
) {
    companion object {
        // Feeds rows into the budget until it rejects one, then builds the result from what it kept.
        fun fromRows(
            columns: List<ResultColumn>,
            rows: List<List<ResultCell>>,
        ): QueryResult {
            val budget = ResultRowBudget()
            for (row in rows) {
                if (!budget.accept(row)) {
                    // Stops at the first rejected row, so later rows are never offered, even ones
                    // that would fit.
                    break
                }
            }
            // Only the rows go through the budget; the columns are passed on as given.
            return budget.toResult(columns)
        }
    }
}
