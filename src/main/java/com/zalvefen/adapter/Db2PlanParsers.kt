package com.zalvefen.adapter

import com.zalvefen.model.NormalizedQueryPlan
import com.zalvefen.model.PlanAccessMethod
import com.zalvefen.model.PlanBlockingOperation
import com.zalvefen.model.PlanJoinEvidence
import com.zalvefen.model.PlanOperationKind
import com.zalvefen.model.PlanRelationAccess

/** A key predicate that is not a plain equality makes an index scan a range. */
private val rangePredicate = Regex("<|>|\\bLIKE\\b|\\bBETWEEN\\b", RegexOption.IGNORE_CASE)

/**
 * Normalizes a Db2 LUW operator tree; null when the rows do not form one tree or touch no table.
 * Db2 names no query alias, so relations, joins and operations carry table names.
 */
fun parseDb2LuwExplain(rows: List<Db2LuwExplainRow>, statementCost: Double?): NormalizedQueryPlan? {
    val byId = rows.associateBy { it.operatorId }
    if (rows.isEmpty() || byId.size != rows.size) return null
    // A chain that names an unknown operator or never reaches a root is not a tree.
    val ancestors = rows.associate { row ->
        row.operatorId to generateSequence(row.parentId) { byId[it]?.parentId }.take(rows.size).toList()
    }
    if (ancestors.values.any { chain -> chain.size == rows.size || chain.any { it !in byId } }) return null

    fun type(row: Db2LuwExplainRow) = row.operatorType.trim().uppercase()
    fun tablesBelow(row: Db2LuwExplainRow) = rows
        .filter { row.operatorId in ancestors.getValue(it.operatorId) && isDb2TableObject(it.objectType) }
        .mapNotNullTo(linkedSetOf()) { it.objectName?.trim() }

    // An index scan not under a FETCH reads the index alone; its table is not named.
    val relations = rows.filter {
        isDb2TableObject(it.objectType) ||
            (isDb2IndexObject(it.objectType) && it.parentId?.let { id -> type(byId.getValue(id)) } != "FETCH")
    }.map { row ->
        val scan = if (type(row) == "FETCH") rows.firstOrNull { it.parentId == row.operatorId && type(it) == "IXSCAN" } else row
        val method = when (scan?.let(::type)) {
            "TBSCAN" -> PlanAccessMethod.TableScan
            "IXSCAN" -> when {
                scan.predicateText.isBlank() -> PlanAccessMethod.FullIndexScan
                rangePredicate.containsMatchIn(scan.predicateText) || "=" !in scan.predicateText ->
                    PlanAccessMethod.BoundedRange
                else -> PlanAccessMethod.BoundedLookup
            }
            // A FETCH over RID lists (list prefetch, index ANDing) still reads a bounded set.
            null -> PlanAccessMethod.BoundedRange
            else -> PlanAccessMethod.Other
        }
        PlanRelationAccess(
            alias = null,
            schema = row.objectSchema?.trim(),
            table = row.objectName?.trim()?.takeIf { isDb2TableObject(row.objectType) },
            method = method,
            estimatedRows = row.estimatedRows,
        )
    }
    if (relations.isEmpty()) return null
    val joins = rows.filter { type(it).endsWith("JOIN") }
        .map { PlanJoinEvidence(tablesBelow(it), it.estimatedRows) }
    val blocking = rows.mapNotNull { row ->
        val kind = when (type(row)) {
            "SORT" -> PlanOperationKind.Sort
            "GRPBY" -> PlanOperationKind.Group
            else -> return@mapNotNull null
        }
        PlanBlockingOperation(kind, tablesBelow(row), row.estimatedRows)
    }
    // The root (RETURN) operator's cumulative cost is the statement's when EXPLAIN_STATEMENT has none.
    return NormalizedQueryPlan(relations, joins, blocking, statementCost ?: rows.first { it.parentId == null }.totalCost)
}

/**
 * Normalizes Db2 z/OS PLAN_TABLE rows; null when no row accesses a table. PLAN_TABLE holds no row
 * estimates, so every count is null.
 */
fun parseDb2ZosPlan(rows: List<Db2ZosPlanRow>, statementCost: Double?): NormalizedQueryPlan? {
    // MIXOPSEQ > 0 rows are the steps of one multiple-index access, already counted by its first row.
    val accesses = rows.filter { it.mixOpSeq == 0 && !it.tableName.isNullOrBlank() }
    if (accesses.isEmpty()) return null

    fun tablesThrough(row: Db2ZosPlanRow, planNo: Int) = accesses
        .filter { it.qblockNo == row.qblockNo && it.planNo <= planNo }
        .mapTo(linkedSetOf()) { it.tableName!!.trim() }

    val relations = accesses.map { row ->
        val method = when (row.accessType.trim().uppercase()) {
            "R" -> PlanAccessMethod.TableScan
            "I" -> if (row.matchCols > 0) PlanAccessMethod.BoundedRange else PlanAccessMethod.FullIndexScan
            "I1", "N", "E", "H", "HN" -> PlanAccessMethod.BoundedLookup
            "M", "MX", "MI", "MU", "DX", "DI", "DU", "P" -> PlanAccessMethod.BoundedRange
            "" -> PlanAccessMethod.Unknown
            else -> PlanAccessMethod.Other
        }
        PlanRelationAccess(null, row.creator?.trim(), row.tableName!!.trim(), method, null)
    }
    // METHOD 1 (nested loop), 2 (merge scan) and 4 (hybrid) join the new table to the composite.
    val joins = accesses.filter { it.method in setOf(1, 2, 4) }
        .map { PlanJoinEvidence(tablesThrough(it, it.planNo), null) }
    // A sort flagged on a step sorts the composite of the steps before it.
    val blocking = rows.flatMap { row ->
        listOfNotNull(
            PlanOperationKind.Group.takeIf { row.sortGroupBy },
            PlanOperationKind.Sort.takeIf { row.sortOrderBy || row.sortUnique || row.sortJoin },
        ).map { PlanBlockingOperation(it, tablesThrough(row, row.planNo - 1), null) }
    }
    return NormalizedQueryPlan(relations, joins, blocking, statementCost)
}
