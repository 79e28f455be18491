/*
 * Four query risk severity levels, each carrying a display label.
 */
package com.zalvefen.query

internal enum class QueryRiskSeverity(
  val label: String,
) {
  Minimal("Minimal concern"),
  Elevated("Elevated concern"),
  High("High concern"),
  VeryHigh("Very high concern"),
}
