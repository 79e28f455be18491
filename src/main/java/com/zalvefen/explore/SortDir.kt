/*
 * Serializable sort direction, Asc or Desc; kotlinx encodes each constant by name.
 */
package com.zalvefen.explore

import kotlinx.serialization.Serializable

@Serializable
enum class SortDir { Asc, Desc }
