/*
 * Serializable record of type, path and a nested PasswordSource; none has a default, so decoding
 * requires all three.
 */
package com.zalvefen.launch

import kotlinx.serialization.Serializable

@Serializable
data class TrustStoreProfile(
    val type: String,
    val path: String,
    val password: PasswordSource
)
