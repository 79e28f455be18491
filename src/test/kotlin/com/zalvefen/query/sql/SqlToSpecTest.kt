/*
 * Checks parseSqlToSpec, which reads SQL text into a QuerySpec by resolving table and column names
 * against a Schema, an optional default schema and an optional backslash-escape flag. The main
 * test renders a wide spec with specToSql in each dialect and requires it to parse back equal.
 * Other tests cover name folding and default-schema lookup for typed queries, the span of the
 * single issue reported for unreadable SQL, and backslash-escaped quotes.
 */
package com.zalvefen.query.sql

import com.zalvefen.model.ColumnCategory
import com.zalvefen.model.ColumnInfo
import com.zalvefen.model.ColumnSel
import com.zalvefen.model.Dialect
import com.zalvefen.model.FilterGroup
import com.zalvefen.model.FilterLiteral
import com.zalvefen.model.FilterNode
import com.zalvefen.model.FilterOp
import com.zalvefen.model.FilterSpec
import com.zalvefen.model.FilterValue
import com.zalvefen.model.GroupConnector
import com.zalvefen.model.GroupSpec
import com.zalvefen.model.JoinSpec
import com.zalvefen.model.LiteralKind
import com.zalvefen.model.Outcome
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.Schema
import com.zalvefen.model.SortDirection
import com.zalvefen.model.SortSpec
import com.zalvefen.model.TableInfo
import com.zalvefen.model.TableRef
import com.zalvefen.query.specToSql
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SqlToSpecTest {
    /**
     * table() looks up types with getValue, so any column type used in the schema must be listed
     * here or the fixture throws.
     */
    private val categories = mapOf(
        "int" to ColumnCategory.Integer, "numeric" to ColumnCategory.Decimal, "float8" to ColumnCategory.Float,
        "bool" to ColumnCategory.Boolean, "date" to ColumnCategory.Temporal, "timestamp" to ColumnCategory.Temporal,
        "text" to ColumnCategory.Text,
    )

    /** [columns] as "name type, ...". */
    private fun table(schema: String, name: String, columns: String) = TableInfo(
        schema,
        name,
        columns.split(", ").map { it.split(" ").let { (n, t) -> ColumnInfo(n, t, true, categories.getValue(t), true) } },
    )

    /**
     * The fixture includes traps. items.Code is mixed case, and AUDIT/ID are upper case for Db2
     * folding. A second orders table in schema sales makes an unqualified "orders" resolve only
     * through the default schema.
     */
    private val schema = Schema(
        listOf(
            table("public", "orders", "id int, customer_id int, total numeric, score float8, placed date, created timestamp, note text"),
            table("public", "customers", "id int, name text, active bool"),
            table("public", "items", "id int, order_id int, Code text"),
            table("public", "AUDIT", "ID int"),
            table("sales", "orders", "id int, region text"),
        ),
    )

    private fun lit(kind: LiteralKind, text: String) = FilterLiteral(kind, text)

    private fun one(kind: LiteralKind, text: String) = FilterValue.Single(lit(kind, text))

    private fun leaf(alias: String, column: String, op: FilterOp, value: FilterValue? = null, escape: Boolean = false) =
        FilterNode.Leaf(FilterSpec(alias, column, op, value, escape))

    /**
     * The default schema is "public", and passing null for backslash leaves the escape choice to
     * the parser.
     */
    private fun parse(sql: String, dialect: Dialect = Dialect.Postgres, backslash: Boolean? = null) =
        parseSqlToSpec(sql, dialect, schema, "public", backslash)

    @Test
    fun `specToSql output reads back as the same spec in both dialects`() {
        for (dialect in Dialect.entries) {
            // Db2 writes Ilike as LIKE and ContainsIgnoreCase as Contains, so only Postgres can give them back.
            val pg = dialect == Dialect.Postgres
            val either = FilterGroup(
                listOfNotNull(
                    leaf("c", "name", FilterOp.Like, one(LiteralKind.Text, "A%")),
                    leaf("c", "name", FilterOp.NotLike, one(LiteralKind.Text, "x!_y"), escape = true),
                    leaf("c", "name", FilterOp.Ilike, one(LiteralKind.Text, "bo%")).takeIf { pg },
                    FilterNode.Group(
                        FilterGroup(
                            listOf(
                                leaf("c", "active", FilterOp.Eq, one(LiteralKind.Bool, "true")),
                                leaf("o", "note", FilterOp.IsNull),
                            ),
                        ),
                    ),
                ),
                GroupConnector.Or,
            )
            // Every FilterOp is used at least once. The literal texts "12.50", "-3" and "2.5E3"
            // must come back with the same kind and text for the specs to be equal.
            val filters = FilterGroup(
                listOfNotNull(
                    leaf("o", "total", FilterOp.Eq, one(LiteralKind.Decimal, "12.50")),
                    leaf("o", "id", FilterOp.NotEq, one(LiteralKind.Int, "-3")),
                    leaf("o", "score", FilterOp.Lt, one(LiteralKind.Float, "1.5")),
                    leaf("o", "score", FilterOp.Lte, one(LiteralKind.Float, "2.5E3")),
                    leaf("o", "placed", FilterOp.Gt, one(LiteralKind.Date, "2024-01-31")),
                    leaf("o", "created", FilterOp.Gte, one(LiteralKind.DateTime, "2024-01-31 10:00:00")),
                    FilterNode.Group(either),
                    leaf("o", "id", FilterOp.In, FilterValue.ListValue(listOf(lit(LiteralKind.Int, "1"), lit(LiteralKind.Int, "2")))),
                    leaf("o", "id", FilterOp.NotIn, FilterValue.ListValue(listOf(lit(LiteralKind.Int, "3")))),
                    leaf("o", "total", FilterOp.Between, FilterValue.Pair(lit(LiteralKind.Decimal, "1"), lit(LiteralKind.Decimal, "10"))),
                    leaf("o", "note", FilterOp.IsNotNull),
                    leaf("c", "name", FilterOp.IsEmpty),
                    leaf("c", "name", FilterOp.IsNotEmpty),
                    leaf("c", "name", FilterOp.Contains, one(LiteralKind.Text, "it's 50%")),
                    leaf("c", "name", FilterOp.StartsWith, one(LiteralKind.Text, "a_b")),
                    leaf("c", "name", FilterOp.EndsWith, one(LiteralKind.Text, "z!")),
                    leaf("c", "name", FilterOp.ContainsIgnoreCase, one(LiteralKind.Text, "Bob")).takeIf { pg },
                    leaf("i", "Code", FilterOp.Eq, one(LiteralKind.Text, "X")),
                ),
            )
            // Three tables, two joins, DISTINCT, two sort keys and a limit of 25 exercise every
            // clause of the round trip.
            val capped = QuerySpec(
                tables = listOf(TableRef("public", "orders", "o"), TableRef("public", "customers", "c"), TableRef("public", "items", "i")),
                columns = listOf(ColumnSel("o", "id"), ColumnSel("c", "name")),
                joins = listOf(JoinSpec("o", "customer_id", "c", "id"), JoinSpec("i", "order_id", "o", "id")),
                filters = filters,
                groups = listOf(GroupSpec("o", "id"), GroupSpec("c", "name")),
                sorts = listOf(SortSpec("c", "name", SortDirection.Desc), SortSpec("o", "id", SortDirection.Asc)),
                distinct = true,
                limit = 25,
            )
            // The second variant has an empty column list and no cap, which checks the SELECT list
            // and the missing-limit case.
            for (spec in listOf(capped, capped.copy(columns = emptyList(), limit = null, uncapped = true))) {
                val sql = (specToSql(spec, dialect) as Outcome.Ok).value
                // The default schema is null here, so every table must resolve from the
                // schema-qualified names that specToSql writes. The SQL is also the assertion
                // message.
                assertEquals(SqlParseResult.Success(spec), parseSqlToSpec(sql, dialect, schema, null), sql)
            }
        }
    }

    @Test
    fun `a typed query folds its names and finds unqualified tables in the default schema`() {
        // An unaliased table takes its own name as alias. "Name" folds to lower case on Postgres.
        // Unqualified customer_id, name and active each exist in only one of the two tables, so
        // they resolve there. The literal 5 on a numeric column becomes a Decimal literal.
        val sql = "select o.id, Name from orders o join customers on customer_id = customers.id " +
            "where name != 'Ann' and (o.total > 5 or active = true) order by o.id desc limit 10"
        val expected = QuerySpec(
            tables = listOf(TableRef("public", "orders", "o"), TableRef("public", "customers", "customers")),
            columns = listOf(ColumnSel("o", "id"), ColumnSel("customers", "name")),
            joins = listOf(JoinSpec("o", "customer_id", "customers", "id")),
            filters = FilterGroup(
                listOf(
                    leaf("customers", "name", FilterOp.NotEq, one(LiteralKind.Text, "Ann")),
                    FilterNode.Group(
                        FilterGroup(
                            listOf(
                                leaf("o", "total", FilterOp.Gt, one(LiteralKind.Decimal, "5")),
                                leaf("customers", "active", FilterOp.Eq, one(LiteralKind.Bool, "true")),
                            ),
                            GroupConnector.Or,
                        ),
                    ),
                ),
            ),
            sorts = listOf(SortSpec("o", "id", SortDirection.Desc)),
            limit = 10,
        )
        assertEquals(SqlParseResult.Success(expected), parse(sql))
        // With no LIMIT clause the spec is uncapped and its limit stays at the default.
        val db2 = QuerySpec(listOf(TableRef("public", "AUDIT", "AUDIT")), listOf(ColumnSel("AUDIT", "ID")), uncapped = true)
        // Db2 folds the unquoted lower-case audit and id to upper case, which matches table AUDIT
        // and column ID.
        assertEquals(SqlParseResult.Success(db2), parse("select id from audit", Dialect.Db2))
    }

    @Test
    fun `each unreadable statement gives one issue spanning the fault`() {
        // Each value is the exact text the issue must span: the extra statement, the unknown table
        // or column, an unqualified id found in both orders and items, the unsupported outer join,
        // the function call, and an unterminated string from its opening quote.
        val cases = mapOf(
            "SELECT * FROM orders; SELECT 1" to "SELECT 1",
            "SELECT * FROM nowhere" to "nowhere",
            "SELECT o.nope FROM orders o" to "o.nope",
            "SELECT id FROM orders o JOIN items i ON i.order_id = o.id" to "id",
            "SELECT * FROM orders o LEFT OUTER JOIN items i ON i.order_id = o.id" to "LEFT OUTER JOIN",
            "SELECT count(o.id) FROM orders o" to "count(o.id)",
            "SELECT * FROM orders WHERE note = 'abc" to "'abc",
        )
        for ((sql, fault) in cases) {
            // single() also requires that exactly one issue is reported. The span is used as a
            // substring start and an exclusive end.
            val issue = (parse(sql) as SqlParseResult.Failure).issues.single()
            assertEquals(fault, sql.substring(issue.span.start, issue.span.end), sql)
        }
    }

    @Test
    fun `a backslash escapes a quote only with mySqlBackslashEscapes`() {
        // A raw string, so the backslash reaches the parser unchanged.
        val sql = """SELECT * FROM orders WHERE note = 'a\'b'"""
        val spec = (parse(sql, backslash = true) as SqlParseResult.Success).spec
        assertEquals(one(LiteralKind.Text, "a'b"), (spec.filters.children.single() as FilterNode.Leaf).spec.value)
        // Without backslash escapes, the string closes right after the backslash, and the trailing
        // b' cannot be read.
        assertTrue(parse(sql, backslash = false) is SqlParseResult.Failure)
    }
}
