/*
 * Distinguishes detail, group and grand-total rows in a projected worksheet.
 */
package com.zalvefen.explore

enum class WorksheetRowKind {
    Detail,
    Group,
    GrandTotal,
}
