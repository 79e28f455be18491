package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A persisted connection definition. A missing or malformed query timeout reads as 10 seconds,
 * through [QueryTimeoutSecondsSerializer].
 */
@Serializable
data class ConnectionDef(
    val id: String,
    val host: String,
    val port: Int,
    val username: String,
    @SerialName("transport_security") val transportSecurity: TransportSecurity = TransportSecurity(),
    @Serializable(with = QueryTimeoutSecondsSerializer::class)
    @SerialName("query_timeout_seconds") val queryTimeoutSeconds: Int = 10,
)

/** How a connection's transport is secured; identity verification unless the user lowers it. */
@Serializable
enum class TransportSecurityMode {
    Disabled,
    Required,
    VerifyIdentity,
}
