/*
 * Holds a spec and its validated columns; only code in this module can construct one.
 */
package com.zalvefen.query

import com.zalvefen.model.QuerySpec

class ValidatedQuery internal constructor(
    @get:JvmName("spec")
    val spec: QuerySpec,
    @get:JvmName("columns")
    val columns: List<ValidatedColumn>,
)
