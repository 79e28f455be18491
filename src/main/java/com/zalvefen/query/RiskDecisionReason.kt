/*
 * Pairs a reason code with a readable message for a risk decision.
 */
package com.zalvefen.query

internal data class RiskDecisionReason(
  val code: String,
  val message: String,
)
