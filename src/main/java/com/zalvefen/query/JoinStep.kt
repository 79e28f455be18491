package com.zalvefen.query

import com.zalvefen.model.JoinSpec
import com.zalvefen.model.TableRef

/**
 * A join step: the table being joined plus its join conditions.
 */
data class JoinStep(val table: TableRef, val conditions: List<JoinSpec>)
