/*
 * Runs Db2Adapter's test, introspect, executeQuery and explain against pooled JDBC data sources
 * for two flavours, luw and zos, picked by the URL prefix. The companion's open builds one
 * HikariDataSource per URL and caches it in sources. On first use it creates the SHOP schema with
 * CUSTOMERS, ORDERS and ITEMS and fills them, so tests that share a URL also share data. Each
 * query reaches the adapter as SQL compiled by compileQuery for Dialect.Db2. The assertions cover
 * catalog reading, typed result cells, cell truncation and the normalized plan, including cleanup
 * of explain rows.
 */
package com.zalvefen.adapter

import com.zalvefen.model.ColumnCategory
import com.zalvefen.model.ColumnSel
import com.zalvefen.model.DB2_SYSTEM_SCHEMAS
import com.zalvefen.model.Dialect
import com.zalvefen.model.ExplainResult
import com.zalvefen.model.FilterGroup
import com.zalvefen.model.FilterLiteral
import com.zalvefen.model.FilterNode
import com.zalvefen.model.FilterOp
import com.zalvefen.model.FilterSpec
import com.zalvefen.model.FilterValue
import com.zalvefen.model.ForeignKeyInfo
import com.zalvefen.model.JoinSpec
import com.zalvefen.model.LiteralKind
import com.zalvefen.model.Outcome
import com.zalvefen.model.PlanOperationKind
import com.zalvefen.model.PlanUnavailableReason
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.ResultCell
import com.zalvefen.model.SortDirection
import com.zalvefen.model.SortSpec
import com.zalvefen.model.TableRef
import com.zalvefen.model.TextValue
import com.zalvefen.query.compileQuery
import com.zaxxer.hikari.HikariDataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import org.junit.jupiter.params.provider.ValueSource

class Db2AdapterTest {
    @ParameterizedTest
    @ValueSource(strings = ["luw", "zos"])
    fun `test reports the server version`(flavour: String) {
        // The only requirement on the returned version text is that it is not blank.
        assertTrue(Db2Adapter.test(shop(flavour)).isNotBlank())
    }

    @ParameterizedTest
    @ValueSource(strings = ["luw", "zos"])
    fun `introspect reads the user tables with columns, indexes and complete foreign keys`(flavour: String) {
        val tables = Db2Adapter.introspect(shop(flavour)).tables
        // If a system schema leaks through, the failure message lists every schema that was read.
        assertTrue(tables.none { it.schema in DB2_SYSTEM_SCHEMAS }, tables.map { it.schema }.distinct().toString())
        val shop = tables.filter { it.schema == "SHOP" }.associateBy { it.name }
        // Only the three tables created in setup may appear under SHOP.
        assertEquals(setOf("CUSTOMERS", "ORDERS", "ITEMS"), shop.keys)

        val customers = shop.getValue("CUSTOMERS")
        // Type names come without length, so VARCHAR(40) reads as VARCHAR. ID is non-null through
        // its primary key and EMAIL is nullable, since it has no NOT NULL.
        assertEquals(
            listOf(Triple("ID", "INTEGER", false), Triple("NAME", "VARCHAR", false), Triple("EMAIL", "VARCHAR", true)),
            customers.columns.map { Triple(it.name, it.dataType, it.nullable) },
        )
        assertEquals(listOf("ID"), customers.indexes.single { it.isPrimary }.columns)
        // The UNIQUE column constraint on EMAIL has to show up as a unique, non-primary index over
        // that single column.
        assertTrue(customers.indexes.single { it.columns == listOf("EMAIL") }.let { it.isUnique && !it.isPrimary })

        val items = shop.getValue("ITEMS")
        // The composite primary key keeps its declared column order.
        assertEquals(listOf("ORDER_ID", "LINE"), items.indexes.single { it.isPrimary }.columns)
        val sku = items.indexes.single { it.name == "ITEMS_SKU" }
        // Directions come from CREATE INDEX: SKU is declared DESC and QTY, given no direction,
        // reads as ascending.
        assertEquals(listOf("SKU" to SortDirection.Desc, "QTY" to SortDirection.Asc), sku.keys.map { it.column to it.direction })
        assertFalse(sku.isUnique)
        // z/OS codes these types VARBIN, TIMESTMP and FLOAT.
        assertEquals(
            listOf(ColumnCategory.Binary, ColumnCategory.Temporal, ColumnCategory.Float),
            items.columns.takeLast(3).map { it.category },
        )

        // One key references a primary key, the other a two-column unique key.
        assertEquals(
            listOf(ForeignKeyInfo("ORDERS_CUSTOMER", listOf("CUSTOMER_ID"), "SHOP", "CUSTOMERS", listOf("ID"))),
            shop.getValue("ORDERS").foreignKeys,
        )
        // Key columns follow the declared order and pair with the referenced unique key
        // ORDERS(CUSTOMER_ID, ID), not with the primary key.
        assertEquals(
            listOf(ForeignKeyInfo("ITEMS_ORDER", listOf("CUSTOMER_ID", "ORDER_ID"), "SHOP", "ORDERS", listOf("CUSTOMER_ID", "ID"))),
            items.foreignKeys,
        )
    }

    @ParameterizedTest
    @ValueSource(strings = ["luw", "zos"])
    fun `executeQuery returns typed cells and cuts a text cell over 1 MiB`(flavour: String) {
        // The filter o.ID <= 2 and the sort on o.ID leave order 1 in rows[0] and order 2 in
        // rows[1].
        val spec = ordersWithCustomers.copy(
            columns = listOf(ColumnSel("o", "ID"), ColumnSel("c", "NAME"), ColumnSel("o", "TOTAL"), ColumnSel("o", "NOTE")),
            filters = FilterGroup(
                listOf(FilterNode.Leaf(FilterSpec("o", "ID", FilterOp.Lte, FilterValue.Single(FilterLiteral(LiteralKind.Int, "2"))))),
            ),
            sorts = listOf(SortSpec("o", "ID")),
        )
        val result = Db2Adapter.executeQuery(shop(flavour), compiled(spec), 10_000)

        assertEquals(listOf("ID", "NAME", "TOTAL", "NOTE"), result.columns.map { it.name })
        // Order 2 belongs to customer MOD(2, 50) + 1 = 3 and totals 2 * 1.5 = 3.00. At the
        // column's scale of 2 the total is carried as the text "3.00" in a DecimalCell.
        assertEquals(
            listOf(ResultCell.IntegerCell(2), ResultCell.TextCell(TextValue("Customer 3", false)), ResultCell.DecimalCell("3.00")),
            result.rows[1].take(3),
        )
        val note = result.rows[0][3] as ResultCell.TextCell
        // Order 1's note is 1,100,000 'x' characters. It is cut to exactly 1,048,576 characters
        // and flagged, while order 2's short note is not.
        assertTrue(note.wasTruncated() && note.value.text.length == 1_048_576)
        assertEquals(false, result.rows[1][3].wasTruncated())
    }

    /**
     * Each row pairs a URL with the schema expected to hold the explain tables: SYSTOOLS for
     * luw:shop, APP when the URL says explain=APP, and APP for zos.
     */
    @ParameterizedTest
    @CsvSource("luw:shop, SYSTOOLS", "luw:own;explain=APP, APP", "zos:shop, APP")
    fun `explain normalizes the plan of a join with a sort and leaves no explain rows`(url: String, explainSchema: String) {
        // A URL not yet seen gets its own data source and its own freshly filled tables.
        val dataSource = open(url)
        // Items join their orders on the two-column key.
        val spec = QuerySpec(
            tables = listOf(TableRef("SHOP", "ITEMS", "i"), TableRef("SHOP", "ORDERS", "o")),
            columns = listOf(ColumnSel("i", "SKU"), ColumnSel("o", "TOTAL")),
            joins = listOf(JoinSpec("i", "CUSTOMER_ID", "o", "CUSTOMER_ID"), JoinSpec("i", "ORDER_ID", "o", "ID")),
            sorts = listOf(SortSpec("o", "TOTAL")),
        )
        // The cast fails the test if the plan comes back unavailable.
        val plan = (Db2Adapter.explain(dataSource, compiled(spec)) as ExplainResult.Available).plan

        val tables = setOf("ITEMS", "ORDERS")
        assertEquals(tables, plan.relations.map { it.table }.toSet())
        assertTrue(plan.relations.all { it.schema == "SHOP" })
        // Relations, the join and the sort are identified by table name here, so one set serves
        // for all three checks.
        assertEquals(tables, plan.joins.single().aliases)
        assertEquals(tables, plan.blockingOperations.single { it.kind == PlanOperationKind.Sort }.aliases)
        assertTrue(plan.statementCost!! > 0)
        if (url.startsWith("luw")) {
            // 1000 items, two of each order.
            assertEquals(1000L, plan.joins.single().estimatedOutputRows)
            assertEquals(1000L, plan.blockingOperations.single().estimatedRows)
        }

        // Once explain returns, its own rows must be gone: z/OS writes to PLAN_TABLE and
        // DSN_STATEMNT_TABLE, LUW to the four EXPLAIN_ tables.
        val explainTables = if (url.startsWith("zos")) {
            listOf("PLAN_TABLE", "DSN_STATEMNT_TABLE")
        } else {
            listOf("EXPLAIN_INSTANCE", "EXPLAIN_STATEMENT", "EXPLAIN_OPERATOR", "EXPLAIN_STREAM")
        }
        dataSource.connection.use { conn ->
            explainTables.forEach { table ->
                conn.createStatement().executeQuery("SELECT COUNT(*) FROM $explainSchema.$table").use {
                    it.next()
                    // The table name serves as the failure message, so a failure shows which table
                    // kept rows.
                    assertEquals(0, it.getInt(1), table)
                }
            }
        }
    }

    @ParameterizedTest
    @CsvSource("luw, Db2 EXPLAIN tables are missing", "zos, Db2 PLAN_TABLE was not found")
    fun `explain without explain tables is unavailable with the adapter's message`(flavour: String, message: String) {
        // The bare;explain=none URL still gets the SHOP tables, because open fills every new
        // database, but it has no explain tables.
        val result = Db2Adapter.explain(open("$flavour:bare;explain=none"), compiled(ordersWithCustomers))
        result as ExplainResult.Unavailable
        // Missing explain tables are reported as UnsupportedShape, with a message prefix that
        // depends on the flavour.
        assertEquals(PlanUnavailableReason.UnsupportedShape, result.reason)
        assertTrue(result.message.startsWith(message), result.message)
    }

    private companion object {
        /**
         * Keyed by URL and shared across every test in the class; nothing here closes these pools.
         */
        val sources = mutableMapOf<String, HikariDataSource>()

        /**
         * Base query joining each order to its customer on o.CUSTOMER_ID = c.ID; other tests copy
         * it and extend it.
         */
        val ordersWithCustomers = QuerySpec(
            tables = listOf(TableRef("SHOP", "CUSTOMERS", "c"), TableRef("SHOP", "ORDERS", "o")),
            columns = listOf(ColumnSel("c", "NAME"), ColumnSel("o", "TOTAL")),
            joins = listOf(JoinSpec("o", "CUSTOMER_ID", "c", "ID")),
        )

        /**
         * A compile failure shows up as a cast exception on Outcome.Ok, not as a separate
         * assertion.
         */
        fun compiled(spec: QuerySpec) = (compileQuery(spec, Dialect.Db2) as Outcome.Ok).value

        fun shop(flavour: String) = open("$flavour:shop")

        /** Opens the stand-in as a caller would, and fills a new database with the three tables. */
        fun open(url: String): HikariDataSource = sources.getOrPut(url) {
            // Settings are applied before the first connection is taken. That connection then runs
            // the setup statements once for this URL.
            HikariDataSource().apply {
                jdbcUrl = "jdbc:db2stub:$url"
                username = "app"
                maximumPoolSize = 2
                // The statements run in order: schema, CUSTOMERS, ORDERS, ITEMS, because each
                // foreign key needs its target table. ORDERS' UNIQUE(CUSTOMER_ID, ID) is what
                // ITEMS_ORDER references. The data is 50 customers and 500 orders, where order X
                // belongs to customer MOD(X, 50) + 1. There are also 1000 items whose CUSTOMER_ID
                // is computed the same way from their ORDER_ID, so every item matches its order on
                // both key columns.
                connection.use { conn ->
                    listOf(
                        "CREATE SCHEMA SHOP",
                        "CREATE TABLE SHOP.CUSTOMERS(ID INTEGER PRIMARY KEY, NAME VARCHAR(40) NOT NULL, EMAIL VARCHAR(80) UNIQUE)",
                        "CREATE TABLE SHOP.ORDERS(ID INTEGER PRIMARY KEY, CUSTOMER_ID INTEGER NOT NULL, TOTAL DECIMAL(10, 2), " +
                            "NOTE CLOB, CONSTRAINT ORDERS_CUSTOMER FOREIGN KEY(CUSTOMER_ID) REFERENCES SHOP.CUSTOMERS, " +
                            "UNIQUE(CUSTOMER_ID, ID))",
                        "CREATE TABLE SHOP.ITEMS(ORDER_ID INTEGER, LINE INTEGER, CUSTOMER_ID INTEGER, SKU VARCHAR(20), QTY INTEGER, " +
                            "CODE VARBINARY(8), PACKED TIMESTAMP, WEIGHT DOUBLE, PRIMARY KEY(ORDER_ID, LINE), CONSTRAINT ITEMS_ORDER FOREIGN KEY(CUSTOMER_ID, ORDER_ID) " +
                            "REFERENCES SHOP.ORDERS(CUSTOMER_ID, ID))",
                        "CREATE INDEX ITEMS_SKU ON SHOP.ITEMS(SKU DESC, QTY)",
                        "INSERT INTO SHOP.CUSTOMERS SELECT X, 'Customer ' || X, 'c' || X || '@shop' FROM SYSTEM_RANGE(1, 50)",
                        "INSERT INTO SHOP.ORDERS SELECT X, MOD(X, 50) + 1, X * 1.5, " +
                            "CASE X WHEN 1 THEN REPEAT('x', 1100000) ELSE 'note' END FROM SYSTEM_RANGE(1, 500)",
                        "INSERT INTO SHOP.ITEMS(ORDER_ID, LINE, CUSTOMER_ID, SKU, QTY) " +
                            "SELECT MOD(X, 500) + 1, X, MOD(MOD(X, 500) + 1, 50) + 1, 'S' || X, 1 FROM SYSTEM_RANGE(1, 1000)",
                    ).forEach { conn.createStatement().execute(it) }
                }
            }
        }
    }
}
