package com.zalvefen.query

import com.zalvefen.model.EvidenceConfidence
import com.zalvefen.model.PlanOperationKind
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.Schema
import com.zalvefen.model.TableInfo

/**
 * The risk of running a query: its signals, what could not be judged, and the graded score.
 * Signals and severity stay internal with the types they are built from.
 */
@ConsistentCopyVisibility
data class QueryRiskAssessment internal constructor(
    val queryFingerprint: String,
    internal val signals: List<RiskSignal>,
    val uncertainties: List<RiskUncertainty>,
    val score: Int,
    internal val severity: QueryRiskSeverity,
    val scoreVersion: Int = QUERY_RISK_SCORE_VERSION,
)

/** One finding: [points] toward the score, for the [target] it judges. */
internal data class RiskSignal(
    val code: RiskSignalCode,
    val category: RiskCategory,
    val subject: RiskSubject,
    val points: Int,
    val basis: SignalBasis,
    val confidence: EvidenceConfidence,
    val target: RiskTarget,
)

/** The findings a signal can report. */
enum class RiskSignalCode {
    NoEffectiveRestriction,
    NoKnownCompatibleAccessPath,
    ScanProneTextPredicate,
    ScanProneNegativePredicate,
    OrBranchWithoutCompatiblePath,
    JoinExpansionPossible,
    ForeignKeyWithoutSupportingIndex,
    AdditionalJoinedRelation,
    LimitCannotBoundWork,
    MaterialProjectedPayload,
    BoundedBlockingOperation,
    PlanConfirmedLargeScan,
    PlanConfirmedJoinExpansion,
}

/** Whether a signal came from the query and catalog alone or from a database plan. */
enum class SignalBasis {
    Static,
    PlanEvidence,
}

/** What a signal or uncertainty is about; any part may be unknown. */
data class RiskSubject(
    val alias: String? = null,
    val schema: String? = null,
    val table: String? = null,
    val objectName: String? = null,
)

/** Something the assessment could not judge, and why. */
data class RiskUncertainty(
    val code: String,
    val subject: RiskSubject,
    val reason: String,
)

/** The part of the query a signal judges; a plan finding replaces the static ones on its target. */
internal sealed class RiskTarget {
    data class Access(val alias: String, val kind: AccessRiskKind = AccessRiskKind.General) : RiskTarget()

    data class Operation(val kind: PlanOperationKind, val aliases: Set<String>) : RiskTarget()

    data class Join(val aliases: Set<String>) : RiskTarget()

    fun displayName(): String = when (this) {
        is Access -> alias
        is Operation -> "${kind.name.lowercase()} over ${aliases.sorted().joinToString(", ")}"
        is Join -> "join of ${aliases.sorted().joinToString(", ")}"
    }
}

/** The catalog table behind each alias of [spec]; aliases of unknown tables are left out. */
internal fun tablesByAlias(spec: QuerySpec, schema: Schema): Map<String, TableInfo> =
    spec.tables.mapNotNull { ref ->
        schema.tables.find { it.schema == ref.schema && it.name == ref.name }?.let { ref.alias to it }
    }.toMap()

internal fun TableInfo.subject(alias: String): RiskSubject = RiskSubject(alias, schema, name)

/** Scores the signals by their points and grades the total. */
internal fun buildAssessment(
    fingerprint: String,
    signals: List<RiskSignal>,
    uncertainties: List<RiskUncertainty>,
): QueryRiskAssessment {
    val score = signals.sumOf { it.points }
    val severity = when {
        score < 3 -> QueryRiskSeverity.Minimal
        score < 6 -> QueryRiskSeverity.Elevated
        score < 9 -> QueryRiskSeverity.High
        else -> QueryRiskSeverity.VeryHigh
    }
    return QueryRiskAssessment(fingerprint, signals, uncertainties, score, severity)
}
