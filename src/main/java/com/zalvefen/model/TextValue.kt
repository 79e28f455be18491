/*
 * Serializable holder pairing text with a flag marking it as truncated.
 */
package com.zalvefen.model

import kotlinx.serialization.Serializable

@Serializable
data class TextValue(val text: String, val truncated: Boolean)
