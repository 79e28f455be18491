/*
 * Serializable launch profile pairing a schema version with trust-store settings.
 */
package com.zalvefen.launch

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer.
 */
@Serializable
internal data class LaunchProfile(
    val schemaVersion: Int,
    val trustStore: TrustStoreProfile,
)
