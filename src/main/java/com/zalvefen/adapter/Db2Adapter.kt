/*
 * Reads a Db2 catalog into a Schema, runs one compiled query in a read-only transaction, and
 * produces EXPLAIN plans, with separate LUW and z/OS paths chosen by probing for SYSCAT.TABLES.
 * Each catalog path reads tables, columns, per-column index rows, per-column foreign-key rows and
 * row-count estimates, then hands them all to assembleSchema. An EXPLAIN tags the statement with a
 * random QUERYNO, reads the plan back by that number or by the key of the newest matching
 * statement row, and then deletes those rows. A failed deletion turns the outcome into
 * CleanupFailure, even when a plan was read.
 */
package com.zalvefen.adapter

import com.zalvefen.model.CompiledQuery
import com.zalvefen.model.DB2_SYSTEM_SCHEMAS
import com.zalvefen.model.Dialect
import com.zalvefen.model.EvidenceConfidence
import com.zalvefen.model.ExplainResult
import com.zalvefen.model.IndexCapabilities
import com.zalvefen.model.PlanUnavailableReason
import com.zalvefen.model.QueryResult
import com.zalvefen.model.Schema
import com.zalvefen.model.SortDirection
import com.zaxxer.hikari.HikariDataSource
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Timestamp
import kotlin.random.Random

/**
 * Eight placeholders in a fixed order; bindLuwKey binds requester, time, source name, schema and
 * version, level, statement number and section number in exactly this order, so the two must
 * change together.
 */
private const val LUW_KEY_PREDICATE = "EXPLAIN_REQUESTER = ? AND EXPLAIN_TIME = ? AND SOURCE_NAME = ? AND SOURCE_SCHEMA = ? AND SOURCE_VERSION = ? AND EXPLAIN_LEVEL = ? AND STMTNO = ? AND SECTNO = ?"

/**
 * IBM Db2 adapter (LUW and z/OS paths).
 *
 * Catalog access branches on `SYSCAT.TABLES` availability:
 *  - **LUW**: the `SYSCAT` catalog, including virtual-column detection via
 *    `SYSCAT.INDEXCOLUSE.VIRTUAL`.
 *  - **z/OS**: the `SYSIBM.SYS*` catalog tables.
 */
object Db2Adapter {

    /**
     * The probe statement is passed to probeVersion, and its result is returned as is.
     */
    fun test(dataSource: HikariDataSource): String =
        probeVersion(dataSource, "SELECT 1 FROM SYSIBM.SYSDUMMY1")

    /**
     * One pooled connection serves both the catalog probe and every catalog query of the chosen
     * path.
     */
    fun introspect(dataSource: HikariDataSource): Schema =
        dataSource.connection.use { conn ->
            if (syscatAvailable(conn)) introspectSyscat(conn) else introspectSysibm(conn)
        }

    /**
     * Builds an SQL list literal, for example names A and B give ('A','B'). Every query compares
     * it with UPPER(schema), so only upper-case entries can ever match.
     */
    private val excludedSchemas = DB2_SYSTEM_SCHEMAS.joinToString(
        prefix = "('", postfix = "')", separator = "','",
    )

    /** True when the `SYSCAT` catalog exists (LUW); false when it is an undefined object. */
    private fun syscatAvailable(conn: Connection): Boolean = try {
        // Reading a single row is enough to prove that the catalog view exists and is selectable.
        metadataRows(conn, "SELECT TABNAME FROM SYSCAT.TABLES FETCH FIRST 1 ROW ONLY") {
            readString(it, 1)
        }
        true
    } catch (error: SQLException) {
        when {
            // Only an undefined-object error means z/OS. Any other SQL error, such as a permission
            // problem, is rethrown instead of being taken as the z/OS case.
            error.isUndefinedObject() -> false
            else -> throw error
        }
    }

    // -- LUW: SYSCAT metadata path ------------------------------------------
    private fun introspectSyscat(conn: Connection): Schema {
        // TYPE = 'T' limits the list to base tables, so views and aliases never become tables in
        // the schema.
        val tables = metadataRows(
            conn,
            "SELECT TABSCHEMA, TABNAME FROM SYSCAT.TABLES WHERE TYPE = 'T' AND UPPER(TABSCHEMA) NOT IN " +
                "$excludedSchemas ORDER BY TABSCHEMA, TABNAME",
        ) { MetadataTableKey(readString(it, "TABSCHEMA"), readString(it, "TABNAME")) }

        // Columns come back ordered by COLNO, so each table's columns reach assembleSchema in
        // their declared order.
        val columns = metadataRows(
            conn,
            "SELECT TABSCHEMA, TABNAME, COLNAME, TYPENAME, NULLS FROM SYSCAT.COLUMNS WHERE UPPER(TABSCHEMA) NOT IN " +
                "$excludedSchemas ORDER BY TABSCHEMA, TABNAME, COLNO",
        ) { columnRow(it, "TABSCHEMA", "TABNAME", "COLNAME", "TYPENAME", "NULLS", "Y") }

        // The join yields one row per index column, ordered by COLSEQ, so a three-column index
        // arrives as three rows. A null VIRTUAL reads as false, because a null string never equals
        // "Y".
        val indexes = metadataRows(
            conn,
            """
                SELECT I.TABSCHEMA, I.TABNAME, I.INDNAME, C.COLNAME, I.UNIQUERULE, C.COLORDER,
                       I.INDEXTYPE, C.VIRTUAL
                FROM SYSCAT.INDEXES I
                JOIN SYSCAT.INDEXCOLUSE C ON C.INDSCHEMA = I.INDSCHEMA AND C.INDNAME = I.INDNAME
                WHERE UPPER(I.TABSCHEMA) NOT IN $excludedSchemas
                ORDER BY I.TABSCHEMA, I.TABNAME, I.INDNAME, C.COLSEQ
                """.trimIndent(),
        ) { row ->
            db2Index(
                schema = readString(row, "TABSCHEMA"),
                table = readString(row, "TABNAME"),
                name = readString(row, "INDNAME"),
                column = row.getString("COLNAME"),
                uniqueRule = readString(row, "UNIQUERULE"),
                ordering = row.getString("COLORDER"),
                indexType = row.getString("INDEXTYPE"),
                virtual = row.getString("VIRTUAL")?.trim().equals("Y", ignoreCase = true),
            )
        }

        // CK and PK are joined on equal COLSEQ, so each referencing column is paired with the
        // referenced key column at the same position. COLCOUNT is carried along so that
        // completeDb2ForeignKeys can drop constraints whose rows came back incomplete.
        val foreignKeys = completeDb2ForeignKeys(
            metadataRows(
                conn,
                """
                        SELECT R.TABSCHEMA AS table_schema, R.TABNAME AS table_name,
                               R.CONSTNAME AS constraint_name, CK.COLNAME AS column_name,
                               R.REFTABSCHEMA AS referenced_schema, R.REFTABNAME AS referenced_table,
                               PK.COLNAME AS referenced_column, R.COLCOUNT AS column_count
                        FROM SYSCAT.REFERENCES R
                        JOIN SYSCAT.KEYCOLUSE CK
                          ON CK.TABSCHEMA = R.TABSCHEMA AND CK.TABNAME = R.TABNAME
                         AND CK.CONSTNAME = R.CONSTNAME
                        JOIN SYSCAT.KEYCOLUSE PK
                          ON PK.TABSCHEMA = R.REFTABSCHEMA AND PK.TABNAME = R.REFTABNAME
                         AND PK.CONSTNAME = R.REFKEYNAME AND PK.COLSEQ = CK.COLSEQ
                        WHERE UPPER(R.TABSCHEMA) NOT IN $excludedSchemas
                        ORDER BY R.TABSCHEMA, R.TABNAME, R.CONSTNAME, CK.COLSEQ
                        """.trimIndent(),
            ) { countedForeignKey(it) }.filterNotNull(),
        )

        // CARD supplies the row-count estimates, tagged with Low confidence.
        val tableSizes = tableSizes(
            conn,
            "SELECT TABSCHEMA, TABNAME, CARD FROM SYSCAT.TABLES " +
                "WHERE UPPER(TABSCHEMA) NOT IN $excludedSchemas",
            "CARD",
            EvidenceConfidence.Low,
            "TABSCHEMA",
            "TABNAME",
        )

        // The five result sets are read separately and joined only here, by their schema and table
        // keys.
        return assembleSchema(tables, columns, indexes, foreignKeys, tableSizes)
    }

    // -- z/OS: SYSIBM catalog path ------------------------------------------
    private fun introspectSysibm(conn: Connection): Schema {
        // On z/OS, CREATOR plays the part that TABSCHEMA plays on LUW; the rest of the shape
        // matches the SYSCAT path.
        val tables = metadataRows(
            conn,
            "SELECT CREATOR, NAME FROM SYSIBM.SYSTABLES WHERE TYPE = 'T' AND UPPER(CREATOR) NOT IN " +
                "$excludedSchemas ORDER BY CREATOR, NAME",
        ) { MetadataTableKey(readString(it, "CREATOR"), readString(it, "NAME")) }

        // COLTYPE is the z/OS counterpart of TYPENAME; the ordering by COLNO again keeps the
        // declared column order.
        val columns = metadataRows(
            conn,
            "SELECT TBCREATOR, TBNAME, NAME, COLTYPE, NULLS FROM SYSIBM.SYSCOLUMNS WHERE UPPER(TBCREATOR) NOT IN " +
                "$excludedSchemas ORDER BY TBCREATOR, TBNAME, COLNO",
        ) { columnRow(it, "TBCREATOR", "TBNAME", "NAME", "COLTYPE", "NULLS", "Y") }

        // SYSKEYS has no index-type column, so indexType is null and becomes "REG". A blank
        // ORDERING is read as a non-key column, through blankOrderMeansNotAKey.
        val indexes = metadataRows(
            conn,
            """
                SELECT I.TBCREATOR, I.TBNAME, I.NAME, K.COLNAME, I.UNIQUERULE, K.ORDERING
                FROM SYSIBM.SYSINDEXES I
                JOIN SYSIBM.SYSKEYS K ON K.IXCREATOR = I.CREATOR AND K.IXNAME = I.NAME
                WHERE UPPER(I.TBCREATOR) NOT IN $excludedSchemas
                ORDER BY I.TBCREATOR, I.TBNAME, I.NAME, K.COLSEQ
                """.trimIndent(),
        ) { row ->
            db2Index(
                schema = readString(row, "TBCREATOR"),
                table = readString(row, "TBNAME"),
                name = readString(row, "NAME"),
                column = row.getString("COLNAME"),
                uniqueRule = readString(row, "UNIQUERULE"),
                ordering = row.getString("ORDERING"),
                indexType = null,
                blankOrderMeansNotAKey = true,
            )
        }

        // When R.IXNAME is blank, the referenced column comes from the parent's primary-key index
        // (UNIQUERULE 'P'); otherwise it comes from the named unique index owned by IXOWNER. The
        // LEFT JOINs keep a row even when no referenced column matched, and completeDb2ForeignKeys
        // then removes any group with a blank referenced column.
        val foreignKeys = completeDb2ForeignKeys(
            metadataRows(
                conn,
                """
                        SELECT R.CREATOR AS table_schema, R.TBNAME AS table_name,
                               R.RELNAME AS constraint_name, F.COLNAME AS column_name,
                               R.REFTBCREATOR AS referenced_schema, R.REFTBNAME AS referenced_table,
                               CASE WHEN TRIM(R.IXNAME) = '' THEN PK.COLNAME ELSE UK.COLNAME END
                                   AS referenced_column,
                               R.COLCOUNT AS column_count
                        FROM SYSIBM.SYSRELS R
                        JOIN SYSIBM.SYSFOREIGNKEYS F
                          ON F.CREATOR = R.CREATOR AND F.TBNAME = R.TBNAME AND F.RELNAME = R.RELNAME
                        LEFT JOIN SYSIBM.SYSINDEXES PI
                          ON TRIM(R.IXNAME) = ''
                         AND PI.TBCREATOR = R.REFTBCREATOR AND PI.TBNAME = R.REFTBNAME
                         AND PI.UNIQUERULE = 'P'
                        LEFT JOIN SYSIBM.SYSKEYS PK
                          ON PK.IXCREATOR = PI.CREATOR AND PK.IXNAME = PI.NAME AND PK.COLSEQ = F.COLSEQ
                        LEFT JOIN SYSIBM.SYSKEYS UK
                          ON TRIM(R.IXNAME) <> ''
                         AND UK.IXCREATOR = R.IXOWNER AND UK.IXNAME = R.IXNAME
                         AND UK.COLSEQ = F.COLSEQ
                        WHERE UPPER(R.CREATOR) NOT IN $excludedSchemas
                        ORDER BY R.CREATOR, R.TBNAME, R.RELNAME, F.COLSEQ
                        """.trimIndent(),
            ) { countedForeignKey(it) }.filterNotNull(),
        )

        // CARDF is the z/OS row-count estimate, tagged with Low confidence like CARD on the LUW
        // path.
        val tableSizes = tableSizes(
            conn,
            "SELECT CREATOR, NAME, CARDF FROM SYSIBM.SYSTABLES " +
                "WHERE UPPER(CREATOR) NOT IN $excludedSchemas",
            "CARDF",
            EvidenceConfidence.Low,
            "CREATOR",
            "NAME",
        )

        return assembleSchema(tables, columns, indexes, foreignKeys, tableSizes)
    }

    /** Shared index-row mapping for the SYSCAT and SYSIBM catalog paths. */
    internal fun db2Index(
        schema: String,
        table: String,
        name: String,
        column: String?,
        uniqueRule: String,
        ordering: String?,
        indexType: String? = null,
        virtual: Boolean = false,
        blankOrderMeansNotAKey: Boolean = false,
    ): MetadataIndex {
        // Null or blank ordering becomes the empty string, so the comparisons below never see
        // null.
        val order = ordering?.trim()?.uppercase().orEmpty()
        // A missing or blank index type defaults to "REG", which is always the case on the z/OS
        // path.
        val type = indexType?.trim()?.uppercase().orEmpty().ifEmpty { "REG" }
        // Example: order "I" marks an included column. On z/OS, with blankOrderMeansNotAKey, an
        // empty order also counts as included, while on LUW an empty order does not.
        val included = order == "I" || (blankOrderMeansNotAKey && order.isEmpty())
        // These four types are flagged as special, and a special index is reported as neither
        // B-tree nor range-capable.
        val special = type in setOf("TEXT", "XPTH", "XRGN", "XVIL")
        val supportsRange = !special
        // Only REG or CLUS indexes with an explicit "A" or "D" ordering support ordered access.
        // For example, a REG index column with order "A" gives supportsOrder true and
        // sortDirection Asc.
        val supportsOrder = (type == "REG" || type == "CLUS") && (order == "A" || order == "D")
        return MetadataIndex(
            table = MetadataTableKey(schema, table),
            name = name,
            column = column,
            type = type,
            isBTree = supportsRange,
            isUnique = uniqueRule == "U" || uniqueRule == "P",
            isPrimary = uniqueRule == "P",
            sortDirection = when (order) { "A" -> SortDirection.Asc; "D" -> SortDirection.Desc; else -> null },
            isIncluded = included,
            capabilities = IndexCapabilities(
                supportsRange,
                supportsOrder,
                special,
                virtual,
                false,
                true,
            ),
            isInvalid = false,
            isVirtualExpression = virtual || column == null,
        )
    }

    /**
     * The connection is set to read-only with READ UNCOMMITTED isolation before the statement
     * runs, and autoCommit is turned off so that the explicit commit and rollback below take
     * effect.
     */
    fun executeQuery(dataSource: HikariDataSource, compiled: CompiledQuery, timeoutMs: Int): QueryResult =
        dataSource.connection.use { conn ->
            conn.autoCommit = false
            // The read-only flag and the isolation level are set on a pooled connection, and this
            // method does not restore them.
            conn.isReadOnly = true
            conn.transactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED
            try {
                // The commit runs only after the result set has been fully decoded inside the use
                // blocks.
                conn.prepareStatement(compiled, Dialect.Db2).use { ps ->
                    ps.queryTimeout = jdbcQueryTimeoutSeconds(timeoutMs)
                    ps.executeQuery().use { decodeQueryResult(it, compiled.sql, Dialect.Db2) }
                }.also { conn.commit() }
            } catch (error: Exception) {
                // A rollback failure is swallowed, so the original query error is the one that
                // propagates.
                runCatching { conn.rollback() }
                throw error
            }
        }

    /**
     * The default timeout of 10 000 ms applies to every statement issued through TimedJdbc.
     */
    fun explain(dataSource: HikariDataSource, compiled: CompiledQuery, timeoutMs: Int = 10_000): ExplainResult =
        dataSource.connection.use { rawConn ->
            val conn = TimedJdbc(rawConn, jdbcQueryTimeoutSeconds(timeoutMs))
            // Only the flavour probe below runs on the raw connection without a statement timeout;
            // every EXPLAIN step goes through the wrapper.
            rawConn.isReadOnly = true
            if (syscatAvailable(rawConn)) explainLuw(conn, compiled) else explainZos(conn, compiled)
        }

    /**
     * Every statement created here gets the same query timeout, so no EXPLAIN, probe, read or
     * delete statement can run unbounded.
     */
    private class TimedJdbc(
        private val conn: Connection,
        private val timeoutSeconds: Int,
    ) {
        fun prepare(sql: String): PreparedStatement =
            conn.prepareStatement(sql).also { it.queryTimeout = timeoutSeconds }

        fun statement(): Statement =
            conn.createStatement().also { it.queryTimeout = timeoutSeconds }
    }

    /**
     * LUW EXPLAIN into the explain tables qualified by the session user, falling back
     * to `SYSTOOLS.` when those are absent. Missing tables are reported as unavailable
     * rather than as a failure.
     */
    private fun explainLuw(
        conn: TimedJdbc,
        compiled: CompiledQuery,
    ): ExplainResult {
        // The number is drawn from 100000 up to but not including Int.MAX_VALUE, and it is the
        // only link between this EXPLAIN and the rows read back and deleted later.
        val queryNo = Random.nextInt(100_000, Int.MAX_VALUE)
        try {
            executeExplainPlan(conn, compiled, queryNo)
        } catch (error: SQLException) {
            // If the EXPLAIN statement itself fails with an undefined object, the explain tables
            // are reported as missing and nothing is cleaned up.
            if (error.isUndefinedObject()) return missingLuwExplainTables()
            throw error
        }
        // The table prefix is resolved only after the EXPLAIN succeeds, because the rows to read
        // back exist only then.
        return when (val resolved = resolveLuwExplainPrefix(conn)) {
            LuwExplainPrefix.Unreadable -> explainTablesUnreadable()
            LuwExplainPrefix.Missing -> missingLuwExplainTables()
            is LuwExplainPrefix.Found -> {
                var cleanupFailure: Throwable? = null
                // A failed key lookup, including a failed numeric cast in queryLuwExplainKey, is
                // stored as cleanupFailure. The outcome then becomes CleanupFailure, and the
                // delete below falls back to matching by QUERYNO.
                val key = runCatching { queryLuwExplainKey(conn, resolved.prefix, queryNo) }
                    .getOrElse { cleanupFailure = it; null }
                // Without a key, neither the cost nor the plan rows are queried, and the rows list
                // stays empty.
                val (statementCost, explainRows) = try {
                    if (key == null) {
                        null to emptyList<Db2LuwExplainRow>()
                    } else {
                        queryLuwStatementCost(conn, resolved.prefix, key) to
                            queryLuwExplainRows(conn, resolved.prefix, key)
                    }
                } finally {
                    // The delete runs in finally, so the rows are removed even when reading them
                    // throws. Its own failure never throws; it is only recorded.
                    deleteLuwExplain(conn, resolved.prefix, queryNo, key)
                        .exceptionOrNull()?.let {
                            // An undefined-object error during the delete is ignored, and an
                            // earlier failure keeps its place as the reported one.
                            if (cleanupFailure == null && !it.isUndefinedObject()) cleanupFailure = it
                        }
                }
                when {
                    // A cleanup failure takes precedence, so a plan that was read successfully is
                    // still discarded when its rows could not be deleted.
                    cleanupFailure != null ->
                        ExplainResult.Unavailable(
                            PlanUnavailableReason.CleanupFailure,
                            "Db2 EXPLAIN cleanup failed; plan evidence was discarded",
                        )

                    // Both a missing key and an operator list with no rows are reported as
                    // UnsupportedShape.
                    key == null || explainRows.isEmpty() ->
                        ExplainResult.Unavailable(
                            PlanUnavailableReason.UnsupportedShape,
                            "Db2 EXPLAIN produced no rows for QUERYNO $queryNo",
                        )

                    else -> parseDb2LuwExplain(explainRows, statementCost)
                        ?.let { ExplainResult.Available(it) }
                        ?: ExplainResult.Unavailable(
                            PlanUnavailableReason.ParseFailure,
                            "Could not normalize Db2 LUW plan",
                        )
                }
            }
        }
    }

    /**
     * z/OS EXPLAIN against the caller's `PLAN_TABLE`, qualified by the session's
     * `CURRENT SQLID`. The plan and statement rows are deleted again afterwards.
     */
    private fun explainZos(
        conn: TimedJdbc,
        compiled: CompiledQuery,
    ): ExplainResult {
        // A SQL error and a null or blank SQLID both end here as ExecutionFailure.
        val sqlid = try {
            currentSqlId(conn)
        } catch (_: SQLException) {
            null
        } ?: return ExplainResult.Unavailable(
            PlanUnavailableReason.ExecutionFailure,
            "Db2 CURRENT SQLID could not be read",
        )
        // Example: SQLID ab"c becomes "ab""c". A value longer than 128 characters, or one
        // containing control characters, is rejected instead of being quoted.
        val qualifier = quoteDb2Ident(sqlid) ?: return ExplainResult.Unavailable(
            PlanUnavailableReason.UnsupportedShape,
            "Db2 PLAN_TABLE qualifier is not a usable identifier",
        )
        // The table names are built from the quoted qualifier, so a mixed-case or special SQLID is
        // used exactly as it is.
        val planTable = "$qualifier.PLAN_TABLE"
        val statementTable = "$qualifier.DSN_STATEMNT_TABLE"
        // The probe separates a missing table, reported with setup guidance, from one that exists
        // but cannot be read.
        return when (explainTablePresence(conn, "SELECT 1 FROM $planTable FETCH FIRST 1 ROW ONLY")) {
            ExplainTablePresence.Absent -> missingZosPlanTable()
            ExplainTablePresence.Failed ->
                ExplainResult.Unavailable(
                    PlanUnavailableReason.ExecutionFailure,
                    "Db2 PLAN_TABLE could not be read",
                )

            // Nothing is written to PLAN_TABLE until the probe has shown that the table is
            // present.
            ExplainTablePresence.Present -> {
                // This QUERYNO is inlined into later statements as an Int literal. It is the only
                // filter for reading and deleting this run's rows.
                val queryNo = Random.nextInt(100_000, Int.MAX_VALUE)
                var cleanupFailure: Throwable? = null
                try {
                    executeExplainPlan(conn, compiled, queryNo)
                } catch (error: SQLException) {
                    // If PLAN_TABLE disappears between the probe and the EXPLAIN, the result is
                    // the same "missing" message as from the probe.
                    if (error.isUndefinedObject()) return missingZosPlanTable()
                    throw error
                }
                try {
                    // Any SQLException thrown while reading runs the finally block first, then
                    // reaches the outer catch.
                    val (statementCost, explainRows) = try {
                        queryZosStatementCost(conn, statementTable, queryNo) to
                            queryZosPlanRows(conn, planTable, queryNo)
                    } finally {
                        // A PLAN_TABLE delete failure counts as cleanupFailure unless it is an
                        // undefined-object error.
                        runCatching {
                            conn.prepare("DELETE FROM $planTable WHERE QUERYNO = ?").use { ps ->
                                ps.setInt(1, queryNo)
                                ps.execute()
                            }
                        }.exceptionOrNull()?.let {
                            if (!it.isUndefinedObject()) cleanupFailure = it
                        }
                        // The statement-table delete runs even when the PLAN_TABLE delete failed,
                        // and its outcome is discarded, so it never affects the result.
                        runCatching {
                            conn.prepare("DELETE FROM $statementTable WHERE QUERYNO = ?").use { ps ->
                                ps.setInt(1, queryNo)
                                ps.execute()
                            }
                        }
                    }
                    when {
                        // As on LUW, a PLAN_TABLE cleanup failure throws away any plan that was
                        // read.
                        cleanupFailure != null ->
                            ExplainResult.Unavailable(
                                PlanUnavailableReason.CleanupFailure,
                                "Db2 PLAN_TABLE cleanup failed; plan evidence was discarded",
                            )

                        // No PLAN_TABLE rows for this QUERYNO is reported as UnsupportedShape,
                        // before any parsing is tried.
                        explainRows.isEmpty() ->
                            ExplainResult.Unavailable(
                                PlanUnavailableReason.UnsupportedShape,
                                "Db2 EXPLAIN returned no plan rows",
                            )

                        else -> parseDb2ZosPlan(explainRows, statementCost)
                            ?.let { ExplainResult.Available(it) }
                            ?: ExplainResult.Unavailable(
                                PlanUnavailableReason.ParseFailure,
                                "Could not normalize Db2 z/OS plan",
                            )
                    }
                } catch (error: SQLException) {
                    // An undefined-object error while reading is mapped to the missing-table
                    // result; any other SQLException propagates.
                    if (error.isUndefinedObject()) missingZosPlanTable() else throw error
                }
            }
        }
    }

    private fun executeExplainPlan(
        conn: TimedJdbc,
        compiled: CompiledQuery,
        queryNo: Int,
    ) {
        // QUERYNO and the compiled SQL text are spliced directly into the EXPLAIN statement,
        // because EXPLAIN takes the explained statement as text.
        conn.prepare("EXPLAIN PLAN SET QUERYNO = $queryNo FOR ${compiled.sql}").use { it.execute() }
    }

    /**
     * UnsupportedShape, with the procedure call that creates the LUW explain tables.
     */
    private fun missingLuwExplainTables() = ExplainResult.Unavailable(
        PlanUnavailableReason.UnsupportedShape,
        "Db2 EXPLAIN tables are missing; create them with CALL SYSPROC.SYSINSTALLOBJECTS(" +
            "'EXPLAIN', 'C', CAST(NULL AS VARCHAR(128)), CAST(NULL AS VARCHAR(128)))",
    )

    /**
     * ExecutionFailure, for when the explain tables could not be checked or their schema is
     * unknown.
     */
    private fun explainTablesUnreadable() = ExplainResult.Unavailable(
        PlanUnavailableReason.ExecutionFailure,
        "Db2 EXPLAIN tables could not be read",
    )

    /**
     * UnsupportedShape, with setup guidance for creating the z/OS EXPLAIN tables.
     */
    private fun missingZosPlanTable() = ExplainResult.Unavailable(
        PlanUnavailableReason.UnsupportedShape,
        "Db2 PLAN_TABLE was not found; create the EXPLAIN tables by running job DSNTIJXA " +
            "(or ADMIN_EXPLAIN_MAINT) for your authorization ID",
    )

    /**
     * The session user qualifies the explain tables; SYSTOOLS is checked only when the user's own
     * tables are absent.
     */
    private fun resolveLuwExplainPrefix(conn: TimedJdbc): LuwExplainPrefix {
        val quotedAuthId = try {
            sessionAuthId(conn)?.let(::quoteDb2Ident)
        } catch (_: SQLException) {
            null
        }
        if (quotedAuthId == null) {
            // Passing a null qualifier makes selectLuwExplainPrefix return Unreadable.
            return selectLuwExplainPrefix(null, ExplainTablePresence.Failed, null)
        }
        val authTables =
            explainTablePresence(conn, "SELECT 1 FROM $quotedAuthId.EXPLAIN_INSTANCE FETCH FIRST 1 ROW ONLY")
        // A Failed probe of the user's tables never falls back to SYSTOOLS; only Absent does.
        val systoolsTables = if (authTables == ExplainTablePresence.Absent) {
            explainTablePresence(conn, "SELECT 1 FROM SYSTOOLS.EXPLAIN_INSTANCE FETCH FIRST 1 ROW ONLY")
        } else {
            null
        }
        return selectLuwExplainPrefix(quotedAuthId, authTables, systoolsTables)
    }

    /**
     * Blank or missing values come back as null, which resolveLuwExplainPrefix turns into
     * Unreadable.
     */
    private fun sessionAuthId(conn: TimedJdbc): String? =
        conn.statement().use { st ->
            st.executeQuery("SELECT SESSION_USER FROM SYSIBM.SYSDUMMY1").use { rs ->
                if (rs.next()) rs.getString(1)?.trim()?.takeIf { it.isNotEmpty() } else null
            }
        }

    /**
     * Picks the newest statement row with this QUERYNO at EXPLAIN_LEVEL 'P' that was requested by
     * the session user. Its eight columns then key every later read.
     */
    private fun queryLuwExplainKey(
        conn: TimedJdbc,
        prefix: String,
        queryNo: Int,
    ): LuwExplainKey? =
        conn.prepare(luwExplainKeySql(prefix)).use { ps ->
            ps.setInt(1, queryNo)
            ps.executeQuery().use { rs ->
                if (!rs.next() || rs.getTimestamp(2) == null) return null
                LuwExplainKey(
                    requester = rs.getString(1),
                    explainTime = rs.getTimestamp(2),
                    sourceName = rs.getString(3).orEmpty(),
                    sourceSchema = rs.getString(4).orEmpty(),
                    sourceVersion = rs.getString(5).orEmpty(),
                    explainLevel = rs.getString(6).orEmpty(),
                    stmtNo = (rs.getObject(7) as Number).toInt(),
                    sectNo = (rs.getObject(8) as Number).toInt(),
                )
            }
        }

    /**
     * Runs inside runCatching, so it never throws and returns any failure as a Result.
     */
    private fun deleteLuwExplain(
        conn: TimedJdbc,
        prefix: String,
        queryNo: Int,
        key: LuwExplainKey?,
    ): Result<Unit> = runCatching {
        // With a key, the delete matches the five instance columns exactly. Without one, it
        // removes every instance whose statements carry this QUERYNO for the session user.
        conn.prepare(luwExplainDeleteSql(prefix, key != null)).use { ps ->
            if (key != null) {
                ps.setString(1, key.requester)
                ps.setTimestamp(2, key.explainTime)
                ps.setString(3, key.sourceName)
                ps.setString(4, key.sourceSchema)
                ps.setString(5, key.sourceVersion)
            } else {
                ps.setInt(1, queryNo)
            }
            ps.execute()
        }
    }

    /** Probes an EXPLAIN table: undefined objects read as absent, other SQL errors as failed. */
    private fun explainTablePresence(conn: TimedJdbc, sql: String): ExplainTablePresence =
        try {
            // The result set is opened and closed unread, because only whether the query succeeds
            // matters.
            conn.statement().use { st ->
                st.executeQuery(sql).use { }
            }
            ExplainTablePresence.Present
        } catch (error: SQLException) {
            if (error.isUndefinedObject()) ExplainTablePresence.Absent else ExplainTablePresence.Failed
        }

    /**
     * Any failure, including missing rows or a non-numeric cost, gives null instead of aborting
     * the explain.
     */
    private fun queryLuwStatementCost(
        conn: TimedJdbc,
        prefix: String,
        key: LuwExplainKey,
    ): Double? = runCatching {
        conn.prepare(
            "SELECT MAX(TOTAL_COST) FROM ${prefix}EXPLAIN_STATEMENT WHERE $LUW_KEY_PREDICATE",
        ).use { ps ->
            bindLuwKey(ps, key)
            ps.executeQuery().use { rs ->
                if (rs.next()) (rs.getObject(1) as? Number)?.toDouble() else null
            }
        }
    }.getOrNull()

    private fun queryLuwExplainRows(
        conn: TimedJdbc,
        prefix: String,
        key: LuwExplainKey,
    ): List<Db2LuwExplainRow> {
        // Operators arrive in OPERATOR_ID order, and the result rows keep that order. A null
        // OPERATOR_ID makes the Number cast throw.
        val operators = conn.prepare(
            "SELECT OPERATOR_ID, OPERATOR_TYPE, TOTAL_COST FROM ${prefix}EXPLAIN_OPERATOR " +
                "WHERE $LUW_KEY_PREDICATE ORDER BY OPERATOR_ID",
        ).use { ps ->
            bindLuwKey(ps, key)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            Triple(
                                (rs.getObject(1) as Number).toInt(),
                                rs.getString(2).orEmpty(),
                                (rs.getObject(3) as? Number)?.toDouble(),
                            ),
                        )
                    }
                }
            }
        }
        // With no operators, the object, stream and predicate queries are skipped entirely.
        if (operators.isEmpty()) return emptyList()

        // Object types keyed by (schema, name); several rows may describe the same object.
        val objectTypes = mutableMapOf<Pair<String, String>, String>()
        conn.prepare(
            "SELECT OBJECT_SCHEMA, OBJECT_NAME, OBJECT_TYPE FROM ${prefix}EXPLAIN_OBJECT WHERE $LUW_KEY_PREDICATE",
        ).use { ps ->
            bindLuwKey(ps, key)
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    // Schema and name are trimmed, so padded catalog values still match the
                    // trimmed names read from the stream rows.
                    val objectKey = rs.getString(1).orEmpty().trim() to rs.getString(2).orEmpty().trim()
                    // When one object appears in several rows, the more specific type wins,
                    // whatever order the rows come in.
                    objectTypes[objectKey] = preferredDb2ObjectType(objectTypes[objectKey], rs.getString(3))
                }
            }
        }

        // Streams link operators to their parents, to the objects they read, and carry row counts.
        val parents = mutableMapOf<Int, Int>()
        // Holds the largest stream count per source operator.
        val producedRows = mutableMapOf<Int, Long>()
        // Collects links from operators to the data objects they read or write.
        val objectRefs = mutableListOf<LuwObjectRef>()
        conn.prepare(
            "SELECT SOURCE_TYPE, SOURCE_ID, TARGET_TYPE, TARGET_ID, STREAM_COUNT, OBJECT_SCHEMA, OBJECT_NAME FROM " +
                "${prefix}EXPLAIN_STREAM WHERE $LUW_KEY_PREDICATE",
        ).use { ps ->
            bindLuwKey(ps, key)
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    // Only the "O" and "D" type codes are used below; streams with any other
                    // pairing add no parent and no object link.
                    val sourceType = rs.getString(1)?.trim()
                    val source = (rs.getObject(2) as Number).toInt()
                    val targetType = rs.getString(3)?.trim()
                    val target = (rs.getObject(4) as Number).toInt()
                    val objectName = rs.getString(7)?.trim()?.takeIf { it.isNotEmpty() }
                    if (objectName == null) {
                        if (sourceType == "O" && targetType == "O") {
                            // putIfAbsent keeps the first target seen, so an operator with several
                            // outgoing streams gets only one parent.
                            parents.putIfAbsent(source, target)
                        }
                    } else {
                        val operatorId = when {
                            // A stream from a data object into an operator attaches the object to
                            // the target; one from an operator into an object attaches it to the
                            // source.
                            sourceType == "D" && targetType == "O" -> target
                            sourceType == "O" && targetType == "D" -> source
                            else -> null
                        }
                        if (operatorId != null) {
                            val objectSchema = rs.getString(6)?.trim()
                            objectRefs += LuwObjectRef(
                                operatorId,
                                objectSchema,
                                objectName,
                                objectTypes[(objectSchema ?: "") to objectName],
                            )
                        }
                    }
                    // Fractional counts are truncated toward zero, so 12.7 becomes 12.
                    val count = (rs.getObject(5) as? Number)?.toDouble()?.toLong()
                    if (sourceType == "O" && count != null) {
                        // Example: an operator with outgoing streams of 12 and 40 rows records 40.
                        producedRows[source] = maxOf(producedRows[source] ?: 0L, count)
                    }
                }
            }
        }
        // Groups the object links by operator, so each operator can pick one object below.
        val objects = objectRefs.groupBy { it.operatorId }

        // Rows with null predicate text are skipped. Several predicates of one operator are later
        // joined with a single space.
        val predicates = conn.prepare(
            "SELECT OPERATOR_ID, PREDICATE_TEXT FROM ${prefix}EXPLAIN_PREDICATE WHERE $LUW_KEY_PREDICATE",
        ).use { ps ->
            bindLuwKey(ps, key)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        rs.getString(2)?.let { text ->
                            add((rs.getObject(1) as Number).toInt() to text)
                        }
                    }
                }
            }
        }.groupBy({ it.first }, { it.second })

        // Builds one output row per operator. Parent, object and row count are null when no stream
        // supplied them.
        return operators.map { (id, type, cost) ->
            val refs = objects[id].orEmpty()
            // Prefer the table an operator touches over any index it uses.
            val ref = refs.firstOrNull { isDb2TableObject(it.objectType) } ?: refs.firstOrNull()
            // The constructor arguments are positional, so their order must track the field order
            // of Db2LuwExplainRow.
            Db2LuwExplainRow(
                id,
                parents[id],
                type,
                ref?.objectSchema,
                ref?.objectName,
                ref?.objectType,
                predicates[id].orEmpty().joinToString(" "),
                producedRows[id],
                cost,
            )
        }
    }

    /**
     * Returns null when the SQLID is blank, so explainZos reports it as unreadable.
     */
    private fun currentSqlId(conn: TimedJdbc): String? =
        conn.statement().use { st ->
            st.executeQuery("SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1").use { rs ->
                if (rs.next()) rs.getString(1)?.trim()?.takeIf { it.isNotBlank() } else null
            }
        }

    private fun queryZosPlanRows(
        conn: TimedJdbc,
        planTable: String,
        queryNo: Int,
    ): List<Db2ZosPlanRow> {
        // Rows come back ordered by query block, plan number and MIXOPSEQ. A null in any of the
        // first four columns makes its cast throw, while a null MATCHCOLS becomes 0.
        val rows = conn.prepare(
            "SELECT QBLOCKNO, PLANNO, MIXOPSEQ, METHOD, CREATOR, TNAME, ACCESSTYPE, MATCHCOLS, ACCESSCREATOR, " +
                "ACCESSNAME FROM $planTable WHERE QUERYNO = $queryNo ORDER BY QBLOCKNO, PLANNO, MIXOPSEQ",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            ZosPlanKey(
                                qblockNo = (rs.getObject(1) as Number).toInt(),
                                planNo = (rs.getObject(2) as Number).toInt(),
                                mixOpSeq = (rs.getObject(3) as Number).toInt(),
                                method = (rs.getObject(4) as Number).toInt(),
                                creator = rs.getString(5),
                                tableName = rs.getString(6),
                                accessType = rs.getString(7).orEmpty(),
                                matchCols = (rs.getObject(8) as? Number)?.toInt() ?: 0,
                                accessCreator = rs.getString(9),
                                accessName = rs.getString(10),
                            ),
                        )
                    }
                }
            }
        }
        // With no plan rows, the sort-flag query is skipped.
        if (rows.isEmpty()) return emptyList()

        // Sort flags are optional evidence; a failure here only drops them.
        val sorts: Map<Triple<Int, Int, Int>, BooleanArray> = runCatching {
            conn.prepare(
                "SELECT QBLOCKNO, PLANNO, MIXOPSEQ, SORTC_UNIQ, SORTC_JOIN, SORTC_ORDERBY, SORTC_GROUPBY, " +
                    "SORTN_JOIN FROM $planTable WHERE QUERYNO = $queryNo",
            ).use { ps ->
                ps.executeQuery().use { rs ->
                    buildMap {
                        while (rs.next()) {
                            // The key is the same (query block, plan number, MIXOPSEQ) triple used
                            // to look the flags up below. A repeated triple keeps its last row.
                            put(
                                Triple(
                                    (rs.getObject(1) as Number).toInt(),
                                    (rs.getObject(2) as Number).toInt(),
                                    (rs.getObject(3) as Number).toInt(),
                                ),
                                booleanArrayOf(
                                    isYes(rs, 4),
                                    isYes(rs, 5) || isYes(rs, 8),
                                    isYes(rs, 6),
                                    isYes(rs, 7),
                                ),
                            )
                        }
                    }
                }
            }
        }.getOrDefault(emptyMap())

        // Rows without matching flags get false for all four flags.
        return rows.map { key ->
            val flags = sorts[Triple(key.qblockNo, key.planNo, key.mixOpSeq)]
            Db2ZosPlanRow(
                queryNo,
                key.qblockNo,
                key.planNo,
                key.mixOpSeq,
                key.method,
                key.creator,
                key.tableName,
                key.accessType,
                key.matchCols,
                key.accessCreator,
                key.accessName,
                flags?.get(0) ?: false,
                flags?.get(1) ?: false,
                flags?.get(2) ?: false,
                flags?.get(3) ?: false,
            )
        }
    }

    /**
     * Any failure reading DSN_STATEMNT_TABLE, including its absence, gives a null cost instead of
     * failing the plan.
     */
    private fun queryZosStatementCost(
        conn: TimedJdbc,
        statementTable: String,
        queryNo: Int,
    ): Double? = runCatching {
        conn.prepare("SELECT MAX(TOTAL_COST) FROM $statementTable WHERE QUERYNO = $queryNo").use { ps ->
            ps.executeQuery().use { rs ->
                if (rs.next()) (rs.getObject(1) as? Number)?.toDouble() else null
            }
        }
    }.getOrNull()

    /**
     * The prefix is either a quoted authorization ID followed by a dot or "SYSTOOLS.", so the
     * table name is appended directly.
     */
    internal fun luwExplainKeySql(prefix: String): String =
        """
        SELECT EXPLAIN_REQUESTER, EXPLAIN_TIME, SOURCE_NAME, SOURCE_SCHEMA, SOURCE_VERSION,
               EXPLAIN_LEVEL, STMTNO, SECTNO
        FROM ${prefix}EXPLAIN_STATEMENT
        WHERE QUERYNO = ? AND EXPLAIN_LEVEL = 'P' AND EXPLAIN_REQUESTER = SESSION_USER
        ORDER BY EXPLAIN_TIME DESC
        FETCH FIRST 1 ROW ONLY
        """.trimIndent()

    /**
     * The keyed form binds five parameters and the unkeyed form binds one, which is the split
     * deleteLuwExplain follows.
     */
    internal fun luwExplainDeleteSql(prefix: String, keyed: Boolean): String =
        if (keyed) {
            "DELETE FROM ${prefix}EXPLAIN_INSTANCE WHERE EXPLAIN_REQUESTER = ? AND EXPLAIN_TIME = ? " +
                "AND SOURCE_NAME = ? AND SOURCE_SCHEMA = ? AND SOURCE_VERSION = ?"
        } else {
            "DELETE FROM ${prefix}EXPLAIN_INSTANCE WHERE (EXPLAIN_REQUESTER, EXPLAIN_TIME, SOURCE_NAME, " +
                "SOURCE_SCHEMA, SOURCE_VERSION) IN (SELECT EXPLAIN_REQUESTER, EXPLAIN_TIME, SOURCE_NAME, " +
                "SOURCE_SCHEMA, SOURCE_VERSION FROM ${prefix}EXPLAIN_STATEMENT WHERE QUERYNO = ? " +
                "AND EXPLAIN_REQUESTER = SESSION_USER)"
        }

    /**
     * Case by case: no qualifier gives Unreadable. Present user tables give Found with the quoted
     * ID and a trailing dot. Absent user tables with Present SYSTOOLS give Found("SYSTOOLS."), and
     * with Absent SYSTOOLS give Missing. Any Failed probe, or a SYSTOOLS probe that never ran,
     * gives Unreadable.
     */
    internal fun selectLuwExplainPrefix(
        quotedAuthId: String?,
        authTables: ExplainTablePresence,
        systoolsTables: ExplainTablePresence?,
    ): LuwExplainPrefix {
        if (quotedAuthId == null) return LuwExplainPrefix.Unreadable
        return when (authTables) {
            ExplainTablePresence.Absent -> when (systoolsTables) {
                null, ExplainTablePresence.Failed -> LuwExplainPrefix.Unreadable
                ExplainTablePresence.Absent -> LuwExplainPrefix.Missing
                ExplainTablePresence.Present -> LuwExplainPrefix.Found("SYSTOOLS.")
            }

            ExplainTablePresence.Failed -> LuwExplainPrefix.Unreadable
            ExplainTablePresence.Present -> LuwExplainPrefix.Found("$quotedAuthId.")
        }
    }

    /**
     * A null or non-numeric column_count returns null, and the callers drop those rows with
     * filterNotNull.
     */
    internal fun countedForeignKey(rs: ResultSet): CountedForeignKey? {
        val columnCount = rs.getObject("column_count") as? Number ?: return null
        return CountedForeignKey(foreignKeyRow(rs), columnCount.toInt())
    }

    /**
     * Keeps only foreign keys whose catalog rows cover every key column and whose
     * referenced columns all resolved; partial groups are dropped.
     */
    internal fun completeDb2ForeignKeys(rows: List<CountedForeignKey>): List<MetadataForeignKey> =
        rows.groupBy {
            // Groups rows by table, constraint name and referenced table, so each group is one
            // constraint.
            Triple(it.key.table, it.key.name, it.key.referencedSchema to it.key.referencedTable)
        }.values.flatMap { group ->
            val columnCount = group.map { it.columnCount }.distinct().singleOrNull()
            if (columnCount != null && group.size == columnCount) {
                // Even a complete group is dropped when any referenced column is blank.
                if (!group.any { it.key.referencedColumn.isBlank() }) group.map { it.key } else emptyList()
            } else {
                emptyList()
            }
        }

    /**
     * Doubles embedded quotes and wraps the name in quotes. Names over 128 characters or
     * containing control characters give null.
     */
    internal fun quoteDb2Ident(name: String): String? {
        if (name.length > 128) return null
        if (name.any { it.isISOControl() }) return null
        return "\"" + name.replace("\"", "\"\"") + "\""
    }

    /**
     * Non-SQL exceptions are never undefined-object errors. For SQL exceptions, SQLSTATE 42704,
     * error code -204, or a message containing "-204" or "undefined name" all count.
     */
    internal fun Throwable.isUndefinedObject(): Boolean {
        val error = this as? SQLException ?: return false
        return error.sqlState == "42704" ||
            error.errorCode == -204 ||
            error.message?.contains("-204", ignoreCase = true) == true ||
            error.message?.contains("undefined name", ignoreCase = true) == true
    }

    /**
     * Absent means an undefined-object error, and Failed means any other SQL error.
     */
    enum class ExplainTablePresence { Present, Absent, Failed }

    /**
     * The prefix in Found always ends with a dot, ready to have a table name appended.
     */
    sealed interface LuwExplainPrefix {
        data class Found(val prefix: String) : LuwExplainPrefix

        data object Missing : LuwExplainPrefix

        data object Unreadable : LuwExplainPrefix
    }

    data class CountedForeignKey(val key: MetadataForeignKey, val columnCount: Int)

    /**
     * A null value, or any value other than "Y" after trimming and ignoring case, reads as false.
     */
    private fun isYes(rs: ResultSet, index: Int): Boolean =
        rs.getString(index)?.trim().equals("Y", ignoreCase = true)

    /** Picks the more specific object type: tables win over indexes, indexes over anything else. */
    private fun preferredDb2ObjectType(current: String?, candidate: String?): String {
        /**
         * A null candidate becomes the empty string, which can never win over an existing type.
         */
        val next = candidate?.trim().orEmpty()
        /**
         * The first row seen for an object sets its type, which later rows may only upgrade.
         */
        if (current == null) return next
        if (isDb2TableObject(next) && !isDb2TableObject(current)) return next
        if (isDb2IndexObject(next) && !isDb2TableObject(current) && !isDb2IndexObject(current)) return next
        return current
    }

    /**
     * One link from an operator to an object it touches, with the object's type resolved from
     * EXPLAIN_OBJECT.
     */
    private data class LuwObjectRef(
        val operatorId: Int,
        val objectSchema: String?,
        val objectName: String?,
        val objectType: String?,
    )

    /**
     * One PLAN_TABLE row before its sort flags are merged in. The first three fields form the key
     * used to match those flags.
     */
    private data class ZosPlanKey(
        val qblockNo: Int,
        val planNo: Int,
        val mixOpSeq: Int,
        val method: Int,
        val creator: String?,
        val tableName: String?,
        val accessType: String,
        val matchCols: Int,
        val accessCreator: String?,
        val accessName: String?,
    )

    /**
     * Identifies one statement row; bindLuwKey binds all eight fields, and the delete uses the
     * first five.
     */
    private data class LuwExplainKey(
        val requester: String,
        val explainTime: Timestamp,
        val sourceName: String,
        val sourceSchema: String,
        val sourceVersion: String,
        val explainLevel: String,
        val stmtNo: Int,
        val sectNo: Int,
    )

    /**
     * Binds the key's eight fields in the placeholder order of LUW_KEY_PREDICATE.
     */
    @Throws(SQLException::class)
    private fun bindLuwKey(ps: PreparedStatement, key: LuwExplainKey) {
        ps.setString(1, key.requester)
        ps.setTimestamp(2, key.explainTime)
        ps.setString(3, key.sourceName)
        ps.setString(4, key.sourceSchema)
        ps.setString(5, key.sourceVersion)
        ps.setString(6, key.explainLevel)
        ps.setInt(7, key.stmtNo)
        ps.setInt(8, key.sectNo)
    }
}
