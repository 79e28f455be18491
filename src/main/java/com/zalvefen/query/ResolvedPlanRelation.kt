/*
 * Pairs a plan relation access with a string alias.
 */
package com.zalvefen.query

import com.zalvefen.model.PlanRelationAccess

internal data class ResolvedPlanRelation(
  val alias: String,
  val relation: PlanRelationAccess,
)
