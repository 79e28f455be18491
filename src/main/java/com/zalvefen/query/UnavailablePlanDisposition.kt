/*
 * Closed set of three outcomes: require confirmation, fail with a message, or proceed.
 */
package com.zalvefen.query

/**
 * Being sealed and internal, every subtype is known here, so a when over it can be exhaustive
 * without an else branch.
 */
internal sealed class UnavailablePlanDisposition {
    data class Confirm(
        val requirement: QueryConfirmationRequirement,
    ) : UnavailablePlanDisposition()

    data class HardFail(
        val message: String,
    ) : UnavailablePlanDisposition()

    data object Proceed : UnavailablePlanDisposition()
}
