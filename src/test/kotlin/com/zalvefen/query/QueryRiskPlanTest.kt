/*
 * Tests refineRiskWithPlan, which reworks a static risk assessment using a NormalizedQueryPlan
 * into new signals, score, severity and uncertainties. It also tests
 * preserveStaticRiskForUnavailablePlan. The static fixture holds three signals: a possible join
 * expansion worth 6 points, no compatible access path on o worth 2 and a bounded sort on o worth
 * 1. Each case builds plan relations, joins and blocking operations and checks which signals are
 * kept, replaced or added.
 */
package com.zalvefen.query

import com.zalvefen.model.EvidenceConfidence
import com.zalvefen.model.NormalizedQueryPlan
import com.zalvefen.model.PlanAccessMethod
import com.zalvefen.model.PlanBlockingOperation
import com.zalvefen.model.PlanJoinEvidence
import com.zalvefen.model.PlanOperationKind
import com.zalvefen.model.PlanRelationAccess
import com.zalvefen.model.PlanUnavailableReason
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.Schema
import com.zalvefen.model.TableRef
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class QueryRiskPlanTest {
    /**
     * Plan relations are matched to the aliases o and c of this spec; the schema has no tables.
     */
    private val spec = QuerySpec(tables = listOf(TableRef("app", "orders", "o"), TableRef("app", "customers", "c")))
    private val schema = Schema(emptyList())
    private val join = RiskTarget.Join(setOf("o", "c"))
    private val sort = RiskTarget.Operation(PlanOperationKind.Sort, setOf("o"))

    private fun signal(code: RiskSignalCode, category: RiskCategory, target: RiskTarget, points: Int) =
        RiskSignal(code, category, RiskSubject(), points, SignalBasis.Static, EvidenceConfidence.Low, target)

    /**
     * Built with no uncertainties, so any uncertainty after refinement comes from the plan.
     */
    private val static = buildAssessment(
        "fp",
        listOf(
            signal(RiskSignalCode.JoinExpansionPossible, RiskCategory.Joins, join, 6),
            signal(RiskSignalCode.NoKnownCompatibleAccessPath, RiskCategory.Access, RiskTarget.Access("o"), 2),
            signal(RiskSignalCode.BoundedBlockingOperation, RiskCategory.Operations, sort, 1),
        ),
        emptyList(),
    )

    private fun relation(alias: String?, table: String, method: PlanAccessMethod, rows: Long?) =
        PlanRelationAccess(alias, "app", table, method, rows)

    private fun refine(relations: List<PlanRelationAccess>, joins: List<PlanJoinEvidence> = emptyList(), ops: List<PlanBlockingOperation> = emptyList()) =
        refineRiskWithPlan(static, NormalizedQueryPlan(relations, joins, ops), spec, schema)

    @Test
    fun `a large scan replaces the static access finding and keeps the join finding`() {
        // The relation has no alias and is matched to o by its table name. The kept signals add up
        // to 6 + 1 = 7, so the total of 11 puts the confirmed large scan at 4 points.
        val refined = refine(listOf(relation(null, "orders", PlanAccessMethod.TableScan, 500_000)))
        assertEquals(
            listOf(RiskSignalCode.JoinExpansionPossible, RiskSignalCode.BoundedBlockingOperation, RiskSignalCode.PlanConfirmedLargeScan),
            refined.signals.map { it.code },
        )
        assertEquals(11, refined.score)
        assertEquals(QueryRiskSeverity.VeryHigh, refined.severity)
    }

    @Test
    fun `a small plan clears static join findings`() {
        // Both relations are small, a 100-row scan and a one-row lookup, so the static join and
        // access findings are dropped and only the sort remains.
        val refined = refine(listOf(relation("o", "orders", PlanAccessMethod.TableScan, 100), relation("c", "customers", PlanAccessMethod.BoundedLookup, 1)))
        assertEquals(listOf(RiskSignalCode.BoundedBlockingOperation), refined.signals.map { it.code })
        assertEquals(QueryRiskSeverity.Minimal, refined.severity)
    }

    @Test
    fun `a high join over a bounded side scan adds a side scan and a lighter expansion`() {
        // Join evidence names tables, which map to aliases o and c. The 200,000-row lookup on c
        // becomes a confirmed large scan. The 150,000-row sort becomes LimitCannotBoundWork, and
        // the 150,000-row join replaces the static expansion.
        val refined = refine(
            listOf(relation("o", "orders", PlanAccessMethod.BoundedRange, 5_000), relation("c", "customers", PlanAccessMethod.BoundedLookup, 200_000)),
            listOf(PlanJoinEvidence(setOf("orders", "customers"), 150_000)),
            listOf(PlanBlockingOperation(PlanOperationKind.Sort, setOf("o"), 150_000)),
        )
        assertEquals(
            mapOf(
                RiskTarget.Access("c") to RiskSignalCode.PlanConfirmedLargeScan,
                sort to RiskSignalCode.LimitCannotBoundWork,
                join to RiskSignalCode.PlanConfirmedJoinExpansion,
            ),
            refined.signals.associate { it.target to it.code },
        )
        // The plan-confirmed expansion carries 3 points, against 6 for the static finding it
        // replaces.
        assertEquals(3, refined.signals.single { it.target == join }.points)
    }

    @Test
    fun `unmapped relations, joins and unknown rows become uncertainties`() {
        // Table elsewhere matches no table in the spec. Relation o_3 is reported under alias o
        // because its row count is unknown. The join names no tables, so its uncertainty has no
        // alias.
        val refined = refine(
            listOf(relation("x", "elsewhere", PlanAccessMethod.TableScan, 10), relation("o_3", "part", PlanAccessMethod.FullIndexScan, null)),
            listOf(PlanJoinEvidence(emptySet(), 5)),
        )
        assertEquals(
            listOf("plan_relation_unmapped" to "x", "plan_access_rows_unknown" to "o", "plan_join_unmapped" to null),
            refined.uncertainties.map { it.code to it.subject.alias },
        )
        // Unresolved evidence leaves the static findings in place.
        assertEquals(static.signals, refined.signals)
    }

    @Test
    fun `an unavailable plan keeps the static signals and records why`() {
        // The reason's name becomes the uncertainty text, filed under the subject "query plan".
        val kept = preserveStaticRiskForUnavailablePlan(static, PlanUnavailableReason.ParseFailure)
        assertEquals(static.signals, kept.signals)
        assertEquals(listOf(RiskUncertainty("plan_unavailable", RiskSubject(objectName = "query plan"), "ParseFailure")), kept.uncertainties)
    }
}
