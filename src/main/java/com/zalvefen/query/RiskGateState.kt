/*
 * Lists the four states a query risk gate can take.
 */
package com.zalvefen.query

internal enum class RiskGateState {
  Allowed,
  AssessmentPending,
  ConfirmationRequired,
  Blocked,
}
