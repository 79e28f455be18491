/*
 * Feeds both plan parsers hand-built rows: parseDb2LuwExplain reads LUW operator rows linked by
 * parent id, and parseDb2ZosPlan reads z/OS plan steps. The op and step helpers fill in only the
 * fields each case varies. Both parsers return a NormalizedQueryPlan of relation accesses, join
 * evidence, blocking operations and a statement cost, or null when the rows cannot form a plan.
 */
package com.zalvefen.adapter

import com.zalvefen.model.NormalizedQueryPlan
import com.zalvefen.model.PlanAccessMethod
import com.zalvefen.model.PlanBlockingOperation
import com.zalvefen.model.PlanJoinEvidence
import com.zalvefen.model.PlanOperationKind
import com.zalvefen.model.PlanRelationAccess
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class Db2PlanParsersTest {
    /**
     * The schema "S " carries a trailing blank and is set only when an object is named. Cost is id
     * * 10, so the root operator with id 1 costs 10.0.
     */
    private fun op(id: Int, parent: Int?, type: String, obj: String? = null, objType: String? = null, predicate: String = "", rows: Long? = null) =
        Db2LuwExplainRow(id, parent, type, obj?.let { "S " }, obj, objType, predicate, rows, id * 10.0)

    @Test
    fun `LUW plan keeps each table's access, the tables under joins and sorts, and the root cost`() {
        // Db2 pads CHAR columns: operator types and schemas come with trailing blanks.
        val rows = listOf(
            op(1, null, "RETURN", rows = 40),
            op(2, 1, "SORT  ", rows = 40),
            op(3, 2, "GRPBY ", rows = 40),
            op(4, 3, "HSJOIN", rows = 900),
            op(5, 4, "TBSCAN", "A", "TA", rows = 100),
            op(6, 4, "NLJOIN", rows = 9),
            op(7, 6, "FETCH ", "B", "TA", rows = 3),
            op(8, 7, "IXSCAN", "B_IX", "IX", "(Q2.K = Q1.K)", rows = 3),
            op(9, 6, "FETCH ", "C", "TA", rows = 50),
            op(10, 9, "IXSCAN", "C_IX", "IX", "(Q3.D >= 5)", rows = 50),
            op(11, 4, "IXSCAN", "D_IX", "IX", rows = 7),
        )
        // Traced: TBSCAN on A maps to TableScan, the equality probe under FETCH B to
        // BoundedLookup, and the range predicate under FETCH C to BoundedRange. The bare IXSCAN on
        // D_IX maps to FullIndexScan with no table. HSJOIN covers A, B and C, since D_IX names no
        // table, and NLJOIN covers B and C. SORT and GRPBY sit above the join, so both cover all
        // three tables. The cost is the root's 10.0.
        val plan = parseDb2LuwExplain(rows, null)!!
        fun access(table: String?, method: PlanAccessMethod, rows: Long) = PlanRelationAccess(null, "S", table, method, rows)
        assertEquals(
            NormalizedQueryPlan(
                relations = listOf(
                    access("A", PlanAccessMethod.TableScan, 100),
                    access("B", PlanAccessMethod.BoundedLookup, 3),
                    access("C", PlanAccessMethod.BoundedRange, 50),
                    // An index-only scan names no table.
                    access(null, PlanAccessMethod.FullIndexScan, 7),
                ),
                joins = listOf(PlanJoinEvidence(setOf("A", "B", "C"), 900), PlanJoinEvidence(setOf("B", "C"), 9)),
                blockingOperations = listOf(
                    PlanBlockingOperation(PlanOperationKind.Sort, setOf("A", "B", "C"), 40),
                    PlanBlockingOperation(PlanOperationKind.Group, setOf("A", "B", "C"), 40),
                ),
                statementCost = 10.0,
            ),
            plan,
        )
        // When a statement cost is passed in, it is reported in place of the root operator's cost.
        assertEquals(2.5, parseDb2LuwExplain(rows, 2.5)!!.statementCost)
    }

    @Test
    fun `LUW rows that are not one tree over a table are not normalized`() {
        val scan = op(2, 1, "TBSCAN", "A", "TA")
        assertNull(parseDb2LuwExplain(emptyList(), null))
        assertNull(parseDb2LuwExplain(listOf(op(1, null, "RETURN"), op(2, 1, "TBSCAN")), null), "no table")
        assertNull(parseDb2LuwExplain(listOf(op(1, null, "RETURN"), scan, scan), null), "same id twice")
        assertNull(parseDb2LuwExplain(listOf(op(1, null, "RETURN"), op(2, 9, "TBSCAN", "A", "TA")), null), "unknown parent")
        // Null cases, named by their messages: no rows, no table, a duplicate id, a parent that is
        // not among the rows, and operators 3 and 4 parenting each other so they never reach the
        // root.
        assertNull(parseDb2LuwExplain(listOf(op(1, null, "RETURN"), op(3, 4, "NLJOIN"), op(4, 3, "NLJOIN"), scan), null), "cycle")
    }

    /**
     * Only plan number, method, table, access type, matching columns and mix sequence vary; the
     * schema is always "S " with a trailing blank.
     */
    private fun step(planNo: Int, method: Int, table: String?, access: String, matchCols: Int = 0, mixOpSeq: Int = 0) =
        Db2ZosPlanRow(1, 1, planNo, mixOpSeq, method, "S ", table, access, matchCols, null, null)

    @Test
    fun `z-OS plan reads access types, joins over the composite, and sorts of what came before`() {
        val rows = listOf(
            step(1, 0, "A", "R "),
            step(2, 1, "B", "I ", matchCols = 1),
            step(3, 2, "C", "I "),
            step(4, 4, "D", "N "),
            step(5, 1, "E", "M "),
            step(5, 1, "E", "MX", mixOpSeq = 1),
            step(6, 1, "F", "  "),
            step(7, 1, "G", "V "),
            step(8, 3, null, "  ").copy(sortOrderBy = true, sortGroupBy = true),
        )
        val plan = parseDb2ZosPlan(rows, 7.0)!!
        assertEquals(
            listOf(
                PlanAccessMethod.TableScan, PlanAccessMethod.BoundedRange, PlanAccessMethod.FullIndexScan,
                PlanAccessMethod.BoundedLookup, PlanAccessMethod.BoundedRange, PlanAccessMethod.Unknown, PlanAccessMethod.Other,
            ),
            plan.relations.map { it.method },
        )
        assertEquals(listOf("S"), plan.relations.map { it.schema }.distinct())
        val all = setOf("A", "B", "C", "D", "E", "F", "G")
        // Steps 2 to 7 each join one more table to everything read before it, so there are six
        // entries, growing from {A, B} to all seven tables.
        assertEquals(6, plan.joins.size)
        assertEquals(setOf("A", "B") to all, plan.joins.first().aliases to plan.joins.last().aliases)
        // Step 8's two flags yield Group before Sort, both over every table read earlier and with
        // no row estimate.
        assertEquals(
            listOf(PlanBlockingOperation(PlanOperationKind.Group, all, null), PlanBlockingOperation(PlanOperationKind.Sort, all, null)),
            plan.blockingOperations,
        )
        assertEquals(7.0, plan.statementCost)
        // A lone sort step with a blank table has nothing before it to sort, and the whole plan is
        // rejected.
        assertNull(parseDb2ZosPlan(listOf(step(1, 3, " ", "  ").copy(sortOrderBy = true)), 1.0))
    }
}
