/*
 * Serializable two-value enum, Top or Bottom; kotlinx encodes constants by name.
 */
package com.zalvefen.explore

import kotlinx.serialization.Serializable

@Serializable
enum class SubtotalPosition { Top, Bottom }
