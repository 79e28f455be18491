/*
 * Bundles a validated query with its normalized spec, warning messages and a nullable risk
 * assessment.
 */
package com.zalvefen.query

import com.zalvefen.model.QuerySpec

data class StaticQueryRisk(
    val validated: ValidatedQuery,
    val normalizedSpec: QuerySpec,
    val warnings: List<String>,
    val assessment: QueryRiskAssessment?,
)
