// Stands in for an IBM Db2 server's EXPLAIN PLAN: it reads H2's own plan of the query and the tables'
// row counts, and writes what Db2 would: the LUW explain tables or the z/OS PLAN_TABLE and
// DSN_STATEMNT_TABLE.
package com.zalvefen.stubs

import java.sql.Connection
import java.sql.SQLException
import java.sql.Timestamp
import java.time.Instant
import kotlin.math.ceil

/** A table in H2's plan text, and the comment that tells how H2 reads it, on one line or several. */
private val tableFilter = Regex("""(?:FROM|JOIN) "([^"]+)"\."([^"]+)"[^\n]*\n\s*/\* ([\s\S]+?)\s*\*/""")

private val orderBy = Regex("""^\s*ORDER BY""", RegexOption.MULTILINE)

private val groupBy = Regex("""^\s*GROUP BY""", RegexOption.MULTILINE)

/**
 * How a query reads one table: by a scan, or by an index under [conditions]. [rows] is per probe:
 * an equality lookup expects the table's rows over the distinct values of its key columns.
 */
private class Access(
    val schema: String,
    val table: String,
    val card: Long,
    val index: List<String>?,
    val conditions: String,
    val rows: Double,
)

/** An LUW operator; its cost is its own rows and the costs of its inputs. */
private class Op(
    val type: String,
    val rows: Double,
    val inputs: List<Op> = emptyList(),
    val obj: List<String>? = null,
    val card: Long = 0,
    val predicate: String? = null,
) {
    val cost: Double = rows + inputs.sumOf { it.cost }
}

/** Runs EXPLAIN PLAN for one stand-in connection. */
internal class StandInExplainer(private val h2: Connection, private val zos: Boolean) {
    fun explain(queryNo: Int, query: String) {
        val user = h2.metaData.userName
        // As on Db2: z/OS explains into the SQLID's tables, LUW into the user's or else SYSTOOLS'.
        val schema = (if (zos) listOf(user) else listOf(user, "SYSTOOLS")).firstOrNull {
            count(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
                it,
                if (zos) "PLAN_TABLE" else "EXPLAIN_INSTANCE",
            ) > 0
        }?.let { "\"$it\"" } ?: throw SQLException(
            "DB2 SQL Error: SQLCODE=-219, SQLSTATE=42704: the explain tables do not exist",
            "42704",
            -219,
        )
        val plan = h2.createStatement().use { st -> st.executeQuery("EXPLAIN $query").use { it.next(); it.getString(1) } }
        val accesses = tableFilter.findAll(plan)
            .map { access(it.groupValues[1], it.groupValues[2], it.groupValues[3].replace(Regex("""\s+"""), " ")) }
            .toList()
            .ifEmpty { throw SQLException("The Db2 stand-in explains only queries that read tables") }
        val sorted = orderBy.containsMatchIn(plan) && "/* index sorted */" !in plan
        val grouped = groupBy.containsMatchIn(plan)

        // H2 joins by nested loops, left-deep in its plan's order.
        var top = accesses.drop(1).fold(luwAccess(accesses.first())) { outer, next ->
            val inner = luwAccess(next)
            Op("NLJOIN", outer.rows * inner.rows, listOf(outer, inner))
        }
        if (grouped) top = Op("GRPBY", top.rows, listOf(top))
        if (sorted) top = Op("SORT", top.rows, listOf(top))
        val root = Op("RETURN", top.rows, listOf(top))

        if (zos) {
            accesses.forEachIndexed { i, a ->
                val matchCols = if (a.index == null || a.conditions.isEmpty()) 0 else a.conditions.split(" AND ").size
                insert(
                    "$schema.PLAN_TABLE", ZOS_PLAN_COLUMNS, queryNo, 1, i + 1, 0, if (i == 0) 0 else 1, a.schema, a.table,
                    if (a.index == null) "R" else "I", matchCols, a.index?.get(0), a.index?.get(1), "N", "N", "N", "N", "N",
                )
            }
            // METHOD 3: the sorts that follow the joins.
            if (sorted || grouped) {
                insert(
                    "$schema.PLAN_TABLE", ZOS_PLAN_COLUMNS, queryNo, 1, accesses.size + 1, 0, 3, "", "", "", 0, null, null,
                    "N", "N", "N", if (sorted) "Y" else "N", if (grouped) "Y" else "N",
                )
            }
            insert("$schema.DSN_STATEMNT_TABLE", "QUERYNO, TOTAL_COST", queryNo, root.cost)
            return
        }
        val key = arrayOf<Any?>(user, Timestamp.from(Instant.now()), "SYSSH200", "NULLID", "", "P", 1, 1)
        insert("$schema.EXPLAIN_INSTANCE", LUW_KEY5, *key.copyOf(5))
        insert("$schema.EXPLAIN_STATEMENT", "$LUW_KEY8, QUERYNO, TOTAL_COST", *key, queryNo, root.cost)
        var lastId = 0
        fun write(op: Op, parentId: Int?) {
            val id = ++lastId
            insert("$schema.EXPLAIN_OPERATOR", "$LUW_KEY8, OPERATOR_ID, OPERATOR_TYPE, TOTAL_COST", *key, id, op.type, op.cost)
            val stream = "$LUW_KEY8, SOURCE_TYPE, SOURCE_ID, TARGET_TYPE, TARGET_ID, STREAM_COUNT, OBJECT_SCHEMA, OBJECT_NAME"
            if (parentId != null) insert("$schema.EXPLAIN_STREAM", stream, *key, "O", id, "O", parentId, op.rows, null, null)
            op.obj?.let { (objSchema, name, type) ->
                insert("$schema.EXPLAIN_OBJECT", "$LUW_KEY8, OBJECT_SCHEMA, OBJECT_NAME, OBJECT_TYPE", *key, objSchema, name, type)
                insert("$schema.EXPLAIN_STREAM", stream, *key, "D", -1, "O", id, op.card, objSchema, name)
            }
            op.predicate?.let { insert("$schema.EXPLAIN_PREDICATE", "$LUW_KEY8, OPERATOR_ID, PREDICATE_TEXT", *key, id, it) }
            op.inputs.forEach { write(it, id) }
        }
        write(root, null)
    }

    /** Reads H2's comment on a table: `S.T.tableScan`, or `S.INDEX` with `: conditions` when it seeks. */
    private fun access(schema: String, table: String, how: String): Access {
        val from = "\"$schema\".\"$table\""
        val card = count("SELECT COUNT(*) FROM $from")
        if (how.endsWith(".tableScan")) return Access(schema, table, card, null, "", card.toDouble())
        val conditions = how.substringAfter(": ", "")
        val keyColumns = conditions.split(" AND ").map { it.substringBefore(" = ", "") }
        val rows = if (conditions.isEmpty() || "" in keyColumns) {
            card.toDouble()
        } else {
            ceil(card / count("SELECT COUNT(*) FROM (SELECT DISTINCT ${keyColumns.joinToString()} FROM $from)").coerceAtLeast(1).toDouble())
        }
        val index = how.substringBefore(": ").split('.', limit = 2).map { it.trim('"') }
        return Access(schema, table, card, index, conditions, rows)
    }

    private fun luwAccess(a: Access): Op {
        val table = listOf(a.schema, a.table, "TA")
        if (a.index == null) return Op("TBSCAN", a.rows, obj = table, card = a.card)
        val scan = Op("IXSCAN", a.rows, obj = a.index + "IX", card = a.card, predicate = a.conditions.ifEmpty { null })
        return Op("FETCH", a.rows, listOf(scan), table, a.card)
    }

    private fun count(sql: String, vararg params: String): Long = h2.prepareStatement(sql).use { ps ->
        params.forEachIndexed { i, p -> ps.setString(i + 1, p) }
        ps.executeQuery().use { it.next(); it.getLong(1) }
    }

    private fun insert(table: String, columns: String, vararg values: Any?) {
        h2.prepareStatement("INSERT INTO $table($columns) VALUES (${values.joinToString { "?" }})").use { ps ->
            values.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeUpdate()
        }
    }
}
