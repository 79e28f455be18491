/*
 * Serializable pairing of a value reference with a visibility flag, visible by default.
 */
package com.zalvefen.explore

import kotlinx.serialization.Serializable

@Serializable
data class WorksheetColumnLayout(

    val ref: WorksheetValueRef,

    val visible: Boolean = true,
)
