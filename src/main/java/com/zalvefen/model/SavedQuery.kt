package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Persisted saved query. */
@Serializable
data class SavedQuery(
    val id: String,
    val name: String,
    @SerialName("connection_id")
    val connectionId: String,
    val spec: QuerySpec,
    @SerialName("created_at")
    val createdAt: String,
)
