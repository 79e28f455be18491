/*
 * Adjusts a static query risk assessment using evidence from an execution plan, then rebuilds the
 * assessment. Plan relations are merged across partitions and resolved to query aliases, and each
 * yields an access finding. Blocking operations are matched to existing static operation targets,
 * and joins are matched to static join targets or given new ones. All findings go through one
 * local `replace` into a map keyed by `RiskTarget`. A null entry in that map clears a static
 * signal without adding a new one. Anything that can't be mapped or sized is recorded as an
 * uncertainty instead.
 */
package com.zalvefen.query

import com.zalvefen.model.EvidenceConfidence
import com.zalvefen.model.NormalizedQueryPlan
import com.zalvefen.model.PlanAccessMethod
import com.zalvefen.model.PlanJoinEvidence
import com.zalvefen.model.PlanOperationKind
import com.zalvefen.model.PlanRelationAccess
import com.zalvefen.model.PlanUnavailableReason
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.Schema
import com.zalvefen.model.TableInfo

/**
 * Strips a trailing underscore and digits so a partition alias can fall back to its root, e.g.
 * "o_12" becomes "o".
 */
private val partitionAliasSuffix = Regex("_\\d+$")

/**
 * Points for a plan-confirmed join expansion: 6 normally, or 3 when some join side already
 * examines 10,000 rows or more.
 */
private const val JOIN_EXPANSION_POINTS = 6
private const val JOIN_EXPANSION_POINTS_WITH_SIDE_SCAN = 3

/** Maps an estimated row count to a coarse band. */
internal fun estimatedRowBand(rows: Long): EstimatedRowBand = when {
    // Worked bands: 9,999 is Low, 10,000 is Material, 99,999 is Material and 100,000 is High;
    // negative counts fall into Low.
    rows < 10_000L -> EstimatedRowBand.Low
    rows < 100_000L -> EstimatedRowBand.Material
    else -> EstimatedRowBand.High
}

/**
 * Refines a static assessment with execution-plan evidence.
 *
 * Plan findings replace the static signals that share their target; plan relations,
 * operations and joins that can't be mapped back to the query are recorded as
 * uncertainties. When every relation and join is estimated small, static
 * join-expansion findings are dropped.
 */
fun refineRiskWithPlan(
    staticAssessment: QueryRiskAssessment,
    plan: NormalizedQueryPlan,
    spec: QuerySpec,
    schema: Schema,
): QueryRiskAssessment {
    val tablesByAlias = tablesByAlias(spec, schema)
    // A linked map, so the appended plan signals keep the order in which targets were first seen.
    val replacements = linkedMapOf<RiskTarget, RiskSignal?>()
    // Starts from the static uncertainties; plan-side problems are appended in processing order.
    val uncertainties = staticAssessment.uncertainties.toMutableList()

    fun replace(target: RiskTarget, signal: RiskSignal?) {
        val current = replacements[target]
        // A target's first entry is always stored, even null. After that, a non-null signal
        // replaces a null entry or one with fewer points. A later null never clears an existing
        // entry, and ties keep the earlier signal.
        if (!replacements.containsKey(target) || (signal != null && (current == null || signal.points > current.points))) {
            replacements[target] = signal
        }
    }

    // Merging first means several partition scans of one alias are judged on their combined rows,
    // not each partition alone.
    val mergedRelations = mergePartitionedRelations(plan.relations, spec)
    val resolvedRelations = mutableListOf<ResolvedPlanRelation>()

    mergedRelations.forEach { relation ->
        val alias = resolvePlanAlias(relation.alias, relation.schema, relation.table, spec)
        // An unmapped relation is not added to `resolvedRelations`, so its rows can't count toward
        // any join side.
        if (alias == null) {
            uncertainties += RiskUncertainty(
                code = "plan_relation_unmapped",
                subject = RiskSubject(relation.alias, relation.schema, relation.table),
                reason = "ambiguous_or_unmapped_relation",
            )
            return@forEach
        }
        // The relation is recorded for the join pass before any row or method checks, so join
        // sides see it even when this pass bails out below.
        resolvedRelations += ResolvedPlanRelation(alias, relation)
        val subject = tablesByAlias[alias]?.subject(alias)
            ?: RiskSubject(alias, relation.schema, relation.table)
        // Text evidence uses its own `Access` target with `AccessRiskKind.Text`. It is stored
        // before the method checks, so it survives the early returns below.
        if (relation.specializedTextEvidence) {
            val target = RiskTarget.Access(alias, AccessRiskKind.Text)
            replace(
                target,
                RiskSignal(
                    code = RiskSignalCode.ScanProneTextPredicate,
                    category = RiskCategory.Access,
                    subject = subject,
                    points = 1,
                    basis = SignalBasis.PlanEvidence,
                    confidence = EvidenceConfidence.High,
                    target = target,
                ),
            )
        }
        val target = RiskTarget.Access(alias)
        val band = relation.estimatedRows?.let(::estimatedRowBand)
        val replacement = when (relation.method) {
            // A bounded lookup clears any static access finding for the alias, whatever its row
            // estimate.
            PlanAccessMethod.BoundedLookup -> null
            PlanAccessMethod.BoundedRange -> when (band) {
                // Without a row estimate nothing is replaced, so the static access signal for this
                // alias stays in place.
                null -> {
                    uncertainties += RiskUncertainty(
                        code = "plan_access_rows_unknown",
                        subject = subject,
                        reason = "missing_estimated_rows",
                    )
                    return@forEach
                }
                EstimatedRowBand.Low -> null
                // A bounded range reading 10,000 or more rows still gets a 1-point access finding.
                EstimatedRowBand.Material, EstimatedRowBand.High -> RiskSignal(
                    code = RiskSignalCode.NoKnownCompatibleAccessPath,
                    category = RiskCategory.Access,
                    subject = subject,
                    points = 1,
                    basis = SignalBasis.PlanEvidence,
                    confidence = EvidenceConfidence.High,
                    target = target,
                )
            }
            PlanAccessMethod.TableScan, PlanAccessMethod.FullIndexScan -> when (band) {
                null -> {
                    uncertainties += RiskUncertainty(
                        code = "plan_access_rows_unknown",
                        subject = subject,
                        reason = "missing_estimated_rows",
                    )
                    return@forEach
                }
                EstimatedRowBand.Low -> null
                // A table or full-index scan of 10,000 or more rows gets the 4-point large-scan
                // signal.
                EstimatedRowBand.Material, EstimatedRowBand.High -> planConfirmedLargeScan(alias, subject)
            }
            // The reason is the lowercased method name, and the static access finding is kept.
            PlanAccessMethod.Unknown, PlanAccessMethod.Other -> {
                uncertainties += RiskUncertainty(
                    code = "plan_access_method_unknown",
                    subject = subject,
                    reason = relation.method.name.lowercase(),
                )
                return@forEach
            }
        }
        replace(target, replacement)
    }

    plan.blockingOperations.forEach { operation ->
        val operationAliases = resolvePlanAliases(operation.aliases, spec)
        // An empty alias set is treated as unmapped, because `resolvePlanAliases` would otherwise
        // return an empty set.
        if (operation.aliases.isEmpty() || operationAliases == null) {
            uncertainties += RiskUncertainty(
                code = "plan_operation_unmapped",
                subject = RiskSubject(objectName = operation.kind.name.lowercase()),
                reason = "ambiguous_or_unmapped_operation_alias",
            )
            return@forEach
        }
        // Operations only refine existing static findings: exactly one distinct static `Operation`
        // target must share both the kind and the exact alias set.
        val target = matchingOperationTarget(operation.kind, operationAliases, staticAssessment.signals)
        if (target == null) {
            uncertainties += RiskUncertainty(
                code = "plan_operation_unmapped",
                subject = RiskSubject(objectName = operation.kind.name.lowercase()),
                reason = "ambiguous_or_unmapped_operation",
            )
            return@forEach
        }
        val band = operation.estimatedRows?.let(::estimatedRowBand)
        if (band == null) {
            uncertainties += RiskUncertainty(
                code = "plan_operation_rows_unknown",
                subject = RiskSubject(objectName = operation.kind.name.lowercase()),
                reason = "missing_estimated_rows",
            )
            return@forEach
        }
        // Under 10,000 rows the operation becomes a 1-point bounded finding; otherwise it is 3
        // points. For example, 50,000 rows is Material and gives `LimitCannotBoundWork`.
        val replacement = RiskSignal(
            code = if (band == EstimatedRowBand.Low) {
                RiskSignalCode.BoundedBlockingOperation
            } else {
                RiskSignalCode.LimitCannotBoundWork
            },
            category = RiskCategory.Operations,
            subject = RiskSubject(objectName = operation.kind.name.lowercase()),
            points = if (band == EstimatedRowBand.Low) 1 else 3,
            basis = SignalBasis.PlanEvidence,
            confidence = EvidenceConfidence.High,
            target = target,
        )
        replace(target, replacement)
    }

    // Runs after the relation pass so join sides can use the merged rows, and so a larger
    // join-side scan can override the relation pass's access findings through the same `replace`
    // rule.
    refineJoins(plan.joins, resolvedRelations, spec, tablesByAlias, staticAssessment.signals, ::replace, uncertainties)

    // Drops every static signal whose target was touched by the plan, including targets whose plan
    // entry is null.
    val retainedBackbone = staticAssessment.signals.filterNot { it.target in replacements }
    // When the whole plan is small, static join-expansion and foreign-key findings are dropped
    // even for targets the plan never touched.
    val withoutClearedJoinRisks = if (planRowsAreSmall(mergedRelations, plan.joins)) {
        retainedBackbone.filterNot(::staticJoinRiskClearedBySmallPlan)
    } else {
        retainedBackbone
    }
    val refinedSignals = withoutClearedJoinRisks + replacements.values.filterNotNull()
    return buildAssessment(staticAssessment.queryFingerprint, refinedSignals, uncertainties)
}

/** Keeps the static backbone and records that required plan evidence was unavailable. */
fun preserveStaticRiskForUnavailablePlan(
    staticAssessment: QueryRiskAssessment,
    reason: PlanUnavailableReason,
): QueryRiskAssessment = staticAssessment.copy(
    uncertainties = staticAssessment.uncertainties + RiskUncertainty(
        code = "plan_unavailable",
        subject = RiskSubject(objectName = "query plan"),
        reason = reason.name,
    ),
)

/**
 * Groups relations by resolved alias and access method. Unresolved relations and single-member
 * groups pass through unchanged. Larger groups keep the first entry, with summed rows and ORed
 * text evidence. For example, partitions of 6,000 and 7,000 rows merge to 13,000, which is
 * Material, although each alone is Low.
 */
private fun mergePartitionedRelations(
    relations: List<PlanRelationAccess>,
    spec: QuerySpec,
): List<PlanRelationAccess> = relations.groupBy { relation ->
    resolvePlanAlias(relation.alias, relation.schema, relation.table, spec)?.let { alias ->
        alias to relation.method
    }
}.flatMap { (key, group) ->
    if (key == null || group.size == 1) return@flatMap group
    listOf(
        group.first().copy(
            estimatedRows = group.mapNotNull { it.estimatedRows }.takeIf { it.size == group.size }?.sum(),
            specializedTextEvidence = group.any { it.specializedTextEvidence },
        ),
    )
}

/**
 * Tries three matches in order: the plan alias against query aliases, then the table name (and
 * schema when given) against query tables, then the alias with its partition suffix removed. Each
 * step needs exactly one case-insensitive match.
 */
private fun resolvePlanAlias(
    alias: String?,
    schema: String?,
    table: String?,
    spec: QuerySpec,
): String? {
    // `singleOrNull` treats both no match and duplicate matches as unresolved, so the next
    // strategy is tried.
    alias?.let { candidate -> spec.tables.singleOrNull { ref -> ref.alias.equals(candidate, ignoreCase = true) } }?.let {
        return it.alias
    }
    table?.let { name ->
        spec.tables.filter { ref ->
            ref.name.equals(name, ignoreCase = true) &&
                (schema == null || ref.schema.equals(schema, ignoreCase = true))
        }.singleOrNull()?.let { return it.alias }
    }

    val partitionRoot = alias?.replace(partitionAliasSuffix, "")
    // If the suffix regex removed nothing, the alias was not a partition name and resolution
    // fails.
    if (partitionRoot == null || partitionRoot == alias) return null

    return spec.tables.singleOrNull { it.alias.equals(partitionRoot, ignoreCase = true) }?.alias
}

/**
 * All or nothing: one unresolved alias makes the whole set null. Each alias is also tried as a
 * table name.
 */
private fun resolvePlanAliases(aliases: Set<String>, spec: QuerySpec): Set<String>? {
    val resolved = linkedSetOf<String>()
    for (alias in aliases) {
        resolved += resolvePlanAlias(alias, schema = null, table = alias, spec) ?: return null
    }
    return resolved
}

private fun matchingOperationTarget(
    kind: PlanOperationKind,
    aliases: Set<String>,
    signals: List<RiskSignal>,
): RiskTarget.Operation? = signals.mapNotNull { it.target as? RiskTarget.Operation }
    .filter { it.kind == kind }
    .distinct()
    .singleOrNull { it.aliases == aliases }

/**
 * Needs an exact alias-set match with exactly one distinct static join target; otherwise the
 * caller creates a fresh `RiskTarget.Join`.
 */
private fun matchingJoinTarget(aliases: Set<String>, signals: List<RiskSignal>): RiskTarget.Join? = signals
    .mapNotNull { it.target as? RiskTarget.Join }
    .distinct()
    .singleOrNull { it.aliases == aliases }

private fun refineJoins(
    joins: List<PlanJoinEvidence>,
    resolvedRelations: List<ResolvedPlanRelation>,
    spec: QuerySpec,
    tablesByAlias: Map<String, TableInfo>,
    staticSignals: List<RiskSignal>,
    replace: (RiskTarget, RiskSignal?) -> Unit,
    uncertainties: MutableList<RiskUncertainty>,
) {
    joins.forEach { evidence ->
        val joinAliases = resolvePlanAliases(evidence.aliases, spec)
        if (evidence.aliases.isEmpty() || joinAliases == null) {
            uncertainties += RiskUncertainty(
                code = "plan_join_unmapped",
                subject = RiskSubject(objectName = "join"),
                reason = "ambiguous_or_unmapped_join_alias",
            )
            return@forEach
        }
        val joinTarget = matchingJoinTarget(joinAliases, staticSignals) ?: RiskTarget.Join(joinAliases)
        // Collects the resolved relations whose alias belongs to the join. One alias can appear
        // more than once when partitions used different methods.
        val sideRelations = resolvedRelations.mapNotNull { resolved ->
            if (resolved.alias in joinAliases) {
                JoinSide(resolved.alias, resolved.relation, joinAccessRows(resolved.relation))
            } else {
                null
            }
        }
        // The largest examined-row count among the sides stands in for the driving scan.
        val drivingScanRows = sideRelations.mapNotNull(JoinSide::examinedRows).maxOrNull()
        // When both the output estimate and the side scan are known, the larger wins; otherwise
        // whichever exists is used. For example, output 2,000 with a side scan of 150,000 gives
        // 150,000, which is High.
        val joinObservedRows = evidence.estimatedOutputRows
            ?.takeIf { drivingScanRows != null }
            ?.let { output -> drivingScanRows?.let { scan -> maxOf(output, scan) } ?: output }
            ?: evidence.estimatedOutputRows ?: drivingScanRows
        var hasLargeSideScan = false
        sideRelations.forEach { side ->
            when (side.examinedRows?.let(::estimatedRowBand)) {
                null, EstimatedRowBand.Low -> Unit
                EstimatedRowBand.Material, EstimatedRowBand.High -> {
                    hasLargeSideScan = true
                    // A 4-point signal here outranks a 1-point bounded-range finding and overrides
                    // the null left by a bounded lookup.
                    if (joinSideNeedsAccessScanSignal(side.relation.method)) {
                        val target = RiskTarget.Access(side.alias)
                        replace(
                            target,
                            planConfirmedLargeScan(
                                side.alias,
                                joinSideSubject(side, tablesByAlias),
                            ),
                        )
                    }
                }
            }
        }
        val band = joinObservedRows?.let(::estimatedRowBand)
        when (band) {
            null -> uncertainties += RiskUncertainty(
                code = "plan_join_rows_unknown",
                subject = RiskSubject(objectName = "join"),
                reason = "missing_estimated_rows",
            )
            // A small join clears its target, including a fresh target that no static signal used.
            EstimatedRowBand.Low -> replace(joinTarget, null)
            EstimatedRowBand.Material -> Unit // Keep the static join finding, if any.
            // Only a High join is scored, with fewer points when a side scan already carries a
            // risk of its own.
            EstimatedRowBand.High -> replace(
                joinTarget,
                planConfirmedJoinExpansion(joinTarget, hasLargeSideScan),
            )
        }
    }
}

/**
 * Table and full-index scans already carry a large-scan signal from the relation pass;
 * bounded accesses need one when a join side examines many rows.
 */
private fun joinSideNeedsAccessScanSignal(method: PlanAccessMethod): Boolean = when (method) {
    // Unknown and Other never reach this check in practice, because `joinAccessRows` gives them
    // null rows and they are skipped.
    PlanAccessMethod.BoundedLookup,
    PlanAccessMethod.BoundedRange, -> true
    PlanAccessMethod.TableScan,
    PlanAccessMethod.FullIndexScan,
    PlanAccessMethod.Unknown,
    PlanAccessMethod.Other, -> false
}

/**
 * Rows reported for unknown or other access methods are ignored, so they never drive join sizing.
 */
private fun joinAccessRows(relation: PlanRelationAccess): Long? = when (relation.method) {
    PlanAccessMethod.BoundedLookup,
    PlanAccessMethod.BoundedRange,
    PlanAccessMethod.TableScan,
    PlanAccessMethod.FullIndexScan, -> relation.estimatedRows
    PlanAccessMethod.Unknown,
    PlanAccessMethod.Other, -> null
}

/**
 * At 4 points, this is the highest access signal built here, so `replace` keeps it over 1-point
 * access findings for the same alias.
 */
private fun planConfirmedLargeScan(
    alias: String,
    subject: RiskSubject,
): RiskSignal = RiskSignal(
    code = RiskSignalCode.PlanConfirmedLargeScan,
    category = RiskCategory.Access,
    subject = subject,
    points = 4,
    basis = SignalBasis.PlanEvidence,
    confidence = EvidenceConfidence.High,
    target = RiskTarget.Access(alias),
)

private fun planConfirmedJoinExpansion(
    target: RiskTarget.Join,
    hasLargeSideScan: Boolean,
): RiskSignal = RiskSignal(
    code = RiskSignalCode.PlanConfirmedJoinExpansion,
    category = RiskCategory.Joins,
    subject = RiskSubject(objectName = target.displayName()),
    points = if (hasLargeSideScan) JOIN_EXPANSION_POINTS_WITH_SIDE_SCAN else JOIN_EXPANSION_POINTS,
    basis = SignalBasis.PlanEvidence,
    confidence = EvidenceConfidence.High,
    target = target,
)

/**
 * Prefers the schema's table info for the subject and falls back to the names reported by the
 * plan.
 */
private fun joinSideSubject(
    side: JoinSide,
    tablesByAlias: Map<String, TableInfo>,
): RiskSubject = tablesByAlias[side.alias]?.subject(side.alias)
    ?: RiskSubject(alias = side.alias, schema = side.relation.schema, table = side.relation.table)

/**
 * True only when there is at least one relation, every relation has a known estimate under 10,000,
 * and every join has a known output under 10,000. Any missing estimate makes it false, while an
 * empty join list passes.
 */
private fun planRowsAreSmall(
    relations: List<PlanRelationAccess>,
    joins: List<PlanJoinEvidence>,
): Boolean = relations.isNotEmpty() &&
    relations.all { relation -> relation.estimatedRows?.let(::estimatedRowBand) == EstimatedRowBand.Low } &&
    joins.all { join -> join.estimatedOutputRows?.let(::estimatedRowBand) == EstimatedRowBand.Low }

/**
 * Only `JoinExpansionPossible` and `ForeignKeyWithoutSupportingIndex` are cleared. Listing each
 * code without an `else` means any new code must be classified here before this compiles.
 */
private fun staticJoinRiskClearedBySmallPlan(signal: RiskSignal): Boolean = when (signal.code) {
    RiskSignalCode.JoinExpansionPossible,
    RiskSignalCode.ForeignKeyWithoutSupportingIndex, -> true
    RiskSignalCode.NoEffectiveRestriction,
    RiskSignalCode.NoKnownCompatibleAccessPath,
    RiskSignalCode.ScanProneTextPredicate,
    RiskSignalCode.ScanProneNegativePredicate,
    RiskSignalCode.OrBranchWithoutCompatiblePath,
    RiskSignalCode.AdditionalJoinedRelation,
    RiskSignalCode.LimitCannotBoundWork,
    RiskSignalCode.MaterialProjectedPayload,
    RiskSignalCode.BoundedBlockingOperation,
    RiskSignalCode.PlanConfirmedLargeScan,
    RiskSignalCode.PlanConfirmedJoinExpansion, -> false
}
