package com.zalvefen.query

/** The risk evaluation of an assessed query; null while it is pending. */
data class QueryRiskEvaluation(
    val assessment: QueryRiskAssessment?,
)
