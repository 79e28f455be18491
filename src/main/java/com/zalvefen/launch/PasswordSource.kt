/*
 * Serializable record holding a required source string plus optional reference and path, which
 * default to null.
 */
package com.zalvefen.launch

import kotlinx.serialization.Serializable

@Serializable
data class PasswordSource(
    val source: String,
    val reference: String? = null,
    val path: String? = null
)
