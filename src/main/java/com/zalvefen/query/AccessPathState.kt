/*
 * Three-valued verdict for an access path: compatible, incompatible, or unknown.
 */
package com.zalvefen.query

internal enum class AccessPathState {
    Compatible,
    Incompatible,
    Unknown,
}
