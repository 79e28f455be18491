package com.zalvefen.model

/** Outcome of explaining a query: a normalized plan, or why none is available. */
sealed class ExplainResult {
    data class Available(val plan: NormalizedQueryPlan) : ExplainResult()

    data class Unavailable(val reason: PlanUnavailableReason, val message: String) : ExplainResult()
}

/** Why a plan could not be had. */
enum class PlanUnavailableReason {
    ExecutionFailure,
    UnsupportedShape,
    ParseFailure,
    CleanupFailure,
}

/** A database plan reduced to what risk refinement reads: accesses, joins, blocking work and cost. */
data class NormalizedQueryPlan(
    val relations: List<PlanRelationAccess>,
    val joins: List<PlanJoinEvidence>,
    val blockingOperations: List<PlanBlockingOperation>,
    val statementCost: Double? = null,
)

/** How the plan reads one relation, and how many rows it expects from it. */
data class PlanRelationAccess(
    val alias: String?,
    val schema: String?,
    val table: String?,
    val method: PlanAccessMethod,
    val estimatedRows: Long?,
    val specializedTextEvidence: Boolean = false,
)

/** Access method of a relation, from bounded to whole. */
enum class PlanAccessMethod {
    BoundedLookup,
    BoundedRange,
    TableScan,
    FullIndexScan,
    Unknown,
    Other,
}

/** A join over the relations named by [aliases], with its estimated output rows. */
data class PlanJoinEvidence(
    val aliases: Set<String>,
    val estimatedOutputRows: Long?,
)

/** A step that must read all its input before it yields a row. */
data class PlanBlockingOperation(
    val kind: PlanOperationKind,
    val aliases: Set<String>,
    val estimatedRows: Long?,
)

/** Kind of a blocking operation. */
enum class PlanOperationKind {
    Sort,
    Group,
}
