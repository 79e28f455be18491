package com.zalvefen.query

import com.zalvefen.model.CompiledQuery
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.ResultColumn

/** The normalized spec, result columns, compiled query, warnings and risk evaluation of a query. */
data class QueryAssessment(
    val normalizedSpec: QuerySpec,
    val columns: List<ResultColumn>,
    val compiled: CompiledQuery,
    val warnings: List<String>,
    val riskEvaluation: QueryRiskEvaluation,
)
