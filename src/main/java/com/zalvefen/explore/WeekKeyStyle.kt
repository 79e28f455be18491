/*
 * Internal two-way choice between the Unpadded and Padded styles.
 */
package com.zalvefen.explore

internal enum class WeekKeyStyle {

    Unpadded,

    Padded,
}
