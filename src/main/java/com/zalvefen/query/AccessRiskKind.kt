/*
 * Two categories of access risk, separating text-specific risk from general risk.
 */
package com.zalvefen.query

internal enum class AccessRiskKind {
    General,
    Text,
}
