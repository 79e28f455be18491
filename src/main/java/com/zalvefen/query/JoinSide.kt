package com.zalvefen.query

import com.zalvefen.model.PlanRelationAccess

/** One side of a join, with its relation access and an optional examined-row count. */
internal data class JoinSide(val alias: String, val relation: PlanRelationAccess, val examinedRows: Long?)
