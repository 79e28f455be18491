/*
 * Runs the library end to end over one pooled Db2 connection. It creates and fills two SHOP
 * tables, then tests and introspects the data source and prints each table's columns. The
 * introspected schema feeds both the join-path search and the SQL parser. The parser's spec is
 * rendered back to SQL and compiled, and the compiled query is then run and explained. Each
 * Outcome or parse result is cast straight to its success case, so a failure surfaces as a
 * ClassCastException.
 */
package com.zalvefen.example

import com.zalvefen.adapter.Db2Adapter
import com.zalvefen.model.Dialect
import com.zalvefen.model.ExplainResult
import com.zalvefen.model.Outcome
import com.zalvefen.model.ResultCell
import com.zalvefen.query.compileQuery
import com.zalvefen.query.specToSql
import com.zalvefen.query.sql.SqlParseResult
import com.zalvefen.query.sql.parseSqlToSpec
import com.zalvefen.schema.findJoinPaths
import com.zaxxer.hikari.HikariDataSource

/**
 * The library as a caller uses it, on the Db2 stand-in in stubs/ (LUW flavour, explain tables in
 * SYSTOOLS): test and introspect a connection, find a join path, parse typed SQL into a spec, render,
 * run and explain it.
 */
fun main() {
    // The pool is closed when the use block ends, after every step below has run.
    HikariDataSource().apply {
        jdbcUrl = "jdbc:db2stub:luw:example"
        username = "app"
    }.use { db ->
        db.connection.use { conn ->
            listOf(
                "CREATE SCHEMA SHOP",
                "CREATE TABLE SHOP.CUSTOMERS(ID INTEGER PRIMARY KEY, NAME VARCHAR(40) NOT NULL)",
                "CREATE TABLE SHOP.ORDERS(ID INTEGER PRIMARY KEY, CUSTOMER_ID INTEGER NOT NULL REFERENCES SHOP.CUSTOMERS, " +
                    "TOTAL DECIMAL(10, 2))",
                "INSERT INTO SHOP.CUSTOMERS VALUES (1, 'Ada'), (2, 'Grace')",
                "INSERT INTO SHOP.ORDERS VALUES (10, 1, 25.00), (11, 1, 12.50), (12, 2, 40.00)",
            ).forEach { conn.createStatement().use { st -> st.execute(it) } }
        }

        println("Version: ${Db2Adapter.test(db)}")
        // Introspection must follow the setup block, or the SHOP tables would not be in the
        // schema.
        val schema = Db2Adapter.introspect(db)
        schema.tables.forEach { table -> println("Table ${table.schema}.${table.name}: ${table.columns.joinToString { "${it.name} ${it.dataType}" }}") }
        // first() throws when no path exists; the REFERENCES clause on CUSTOMER_ID supplies the
        // link from ORDERS to CUSTOMERS.
        findJoinPaths(schema.tables, "SHOP", "ORDERS", "SHOP", "CUSTOMERS").first().steps.forEach { edge ->
            println("Join path: ${edge.fromTable} -> ${edge.toTable} on ${edge.columns.joinToString { "${it.leftColumn} = ${it.rightColumn}" }}")
        }

        val typed = "select o.id, c.name, o.total from orders o join customers c on o.customer_id = c.id " +
            "where o.total > 20 order by o.total desc"
        val spec = (parseSqlToSpec(typed, Dialect.Db2, schema, "SHOP") as SqlParseResult.Success).spec
        println("SQL:\n${(specToSql(spec, Dialect.Db2) as Outcome.Ok).value}")

        val compiled = (compileQuery(spec, Dialect.Db2) as Outcome.Ok).value
        // With the inserted rows, total > 20 keeps orders 10 and 12, so the descending sort should
        // print 12 | Grace | 40.00 and then 10 | Ada | 25.00.
        Db2Adapter.executeQuery(db, compiled, 10_000).rows.forEach { row -> println("Row: ${row.joinToString(" | ", transform = ::cellText)}") }

        // The Db2 plan parsers fill the aliases sets with table names, so the join and operation
        // lines print table names.
        when (val explained = Db2Adapter.explain(db, compiled)) {
            is ExplainResult.Available -> with(explained.plan) {
                relations.forEach { println("Plan: ${it.table} read by ${it.method}, ~${it.estimatedRows} rows") }
                joins.forEach { println("Plan: join of ${it.aliases}, ~${it.estimatedOutputRows} rows") }
                blockingOperations.forEach { println("Plan: ${it.kind} of ${it.aliases}, ~${it.estimatedRows} rows") }
                println("Plan: cost $statementCost")
            }
            is ExplainResult.Unavailable -> println("No plan (${explained.reason}): ${explained.message}")
        }
    }
}

/**
 * Null prints as NULL, decimals keep the plain string they were decoded to, and text prints only
 * its string value.
 */
private fun cellText(cell: ResultCell): String = when (cell) {
    ResultCell.Null -> "NULL"
    is ResultCell.IntegerCell -> cell.value.toString()
    is ResultCell.FloatCell -> cell.value.toString()
    is ResultCell.DecimalCell -> cell.value
    is ResultCell.BoolCell -> cell.value.toString()
    is ResultCell.TextCell -> cell.value.text
}
