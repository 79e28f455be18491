/*
 * Serializable transport settings: mode defaults to VerifyIdentity, and the wallet location, keyed
 * oracle_wallet_location, defaults to null.
 */
package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransportSecurity(
    val mode: TransportSecurityMode = TransportSecurityMode.VerifyIdentity,
    @SerialName("oracle_wallet_location") val oracleWalletLocation: String? = null,
)
