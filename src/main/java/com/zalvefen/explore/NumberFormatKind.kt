package com.zalvefen.explore

import kotlinx.serialization.Serializable

/**
 * How a number column is rendered.
 */
@Serializable
enum class NumberFormatKind { Auto, Number, Percent, Currency, Scientific }
