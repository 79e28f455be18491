/*
 * Names four categories under which query risk is grouped.
 */
package com.zalvefen.query

internal enum class RiskCategory {
  Access,
  Joins,
  Operations,
  Volume,
}
