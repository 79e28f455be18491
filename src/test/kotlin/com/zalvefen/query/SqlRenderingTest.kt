/*
 * Checks how a QuerySpec becomes SQL, mostly against one shared spec: two joined tables, an AND
 * filter group holding an OR subgroup, grouping, a descending sort and a limit of 100. specToSql
 * gives display SQL with literals written inline, and compileQuery gives SQL with ? placeholders
 * plus a parameter list in placeholder order. renderFilterTree is called directly to check its
 * error messages, connector overrides and empty groups. quoteIfRequired, walkJoinOrder and
 * parseLimit are each checked on their own inputs.
 */
package com.zalvefen.query

import com.zalvefen.model.BindValue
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
import com.zalvefen.model.SortDirection
import com.zalvefen.model.SortSpec
import com.zalvefen.model.TableRef
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class SqlRenderingTest {
    private fun text(v: String) = FilterLiteral(LiteralKind.Text, v)
    /**
     * The optional id is the key that a connector override map uses to find this leaf, as the
     * empty-group test below shows.
     */
    private fun leaf(alias: String, column: String, op: FilterOp, value: FilterValue? = null, id: String? = null) =
        FilterNode.Leaf(FilterSpec(alias, column, op, value, id = id))

    /**
     * The Contains value "50%_off" tests LIKE escaping. The % and _ each get a ! in front, and the
     * pattern is wrapped in %…%, which gives '%50!%!_off%' with ESCAPE '!'.
     */
    private val spec = QuerySpec(
        tables = listOf(TableRef("public", "orders", "o"), TableRef("public", "customers", "c")),
        columns = listOf(ColumnSel("o", "id"), ColumnSel("c", "name")),
        joins = listOf(JoinSpec("o", "customer_id", "c", "id")),
        filters = FilterGroup(
            listOf(
                leaf("o", "status", FilterOp.In, FilterValue.ListValue(listOf(text("new"), text("paid")))),
                FilterNode.Group(
                    FilterGroup(
                        listOf(
                            leaf(
                                "o", "total", FilterOp.Between,
                                FilterValue.Pair(FilterLiteral(LiteralKind.Decimal, "10"), FilterLiteral(LiteralKind.Decimal, "20.5")),
                            ),
                            leaf("c", "name", FilterOp.Contains, FilterValue.Single(text("50%_off"))),
                        ),
                        GroupConnector.Or,
                    ),
                ),
            ),
        ),
        groups = listOf(GroupSpec("o", "id"), GroupSpec("c", "name")),
        sorts = listOf(SortSpec("c", "name", SortDirection.Desc)),
        limit = 100,
    )

    /**
     * Casts to Outcome.Ok, so an error outcome makes the test fail with a ClassCastException
     * instead of a value comparison.
     */
    private fun <T> Outcome<T>.get(): T = (this as Outcome.Ok).value

    @Test
    fun `specToSql renders each dialect and uncapped drops the limit`() {
        // On Postgres the lower-case names stay bare and the row cap is LIMIT. The OR subgroup is
        // put in parentheses because it sits inside the top-level AND group.
        assertEquals(
            """
            SELECT o.id, c.name
            FROM public.orders AS o
            INNER JOIN public.customers AS c ON o.customer_id = c.id
            WHERE o.status IN ('new', 'paid') AND (o.total BETWEEN 10 AND 20.5 OR c.name LIKE '%50!%!_off%' ESCAPE '!')
            GROUP BY o.id, c.name
            ORDER BY c.name DESC
            LIMIT 100
            """.trimIndent(),
            specToSql(spec, Dialect.Postgres).get(),
        )
        // Db2 folds unquoted names to upper case, so lower-case names are quoted.
        assertEquals(
            """
            SELECT "o"."id", "c"."name"
            FROM "public"."orders" AS "o"
            INNER JOIN "public"."customers" AS "c" ON "o"."customer_id" = "c"."id"
            WHERE "o"."status" IN ('new', 'paid') AND ("o"."total" BETWEEN 10 AND 20.5 OR "c"."name" LIKE '%50!%!_off%' ESCAPE '!')
            GROUP BY "o"."id", "c"."name"
            ORDER BY "c"."name" DESC
            FETCH FIRST 100 ROWS ONLY
            """.trimIndent(),
            specToSql(spec, Dialect.Db2).get(),
        )
        // uncapped wins over limit: the spec still holds limit = 100, but no FETCH FIRST clause is
        // written.
        assertEquals(false, specToSql(spec.copy(uncapped = true), Dialect.Db2).get().contains("FETCH FIRST"))
    }

    @Test
    fun `compileQuery binds every filter value in placeholder order`() {
        val compiled = compileQuery(spec, Dialect.Postgres).get()
        // lines()[3] is the WHERE line, after SELECT, FROM and INNER JOIN. The two IN values and
        // the two BETWEEN bounds each become one ?, and the LIKE pattern becomes a single ?.
        // ESCAPE '!' stays inline.
        assertEquals(
            "WHERE \"o\".\"status\" IN (?, ?) AND (\"o\".\"total\" BETWEEN ? AND ? OR \"c\".\"name\" LIKE ? ESCAPE '!')",
            compiled.sql.lines()[3],
        )
        // Only the WHERE clause differs from the display SQL.
        val display = specToSql(spec, Dialect.Postgres).get().lines()
        assertEquals(display.filterNot { it.startsWith("WHERE") }, compiled.sql.lines().filterNot { it.startsWith("WHERE") })
        // The parameters follow the placeholders from left to right. Decimals are bound as
        // BigDecimal, and the LIKE pattern is bound already escaped and wrapped in %.
        assertEquals(
            listOf(
                BindValue.Text("new"), BindValue.Text("paid"), BindValue.Decimal(BigDecimal("10")),
                BindValue.Decimal(BigDecimal("20.5")), BindValue.Text("%50!%!_off%"),
            ),
            compiled.params,
        )
    }

    @Test
    fun `renderFilterTree reports shape and value errors, honours overrides and skips empty groups`() {
        // Uses Postgres and DisplayFilterSqlStrategy, so a successful render holds literals inline
        // rather than placeholders.
        fun render(group: FilterGroup, overrides: Map<String, GroupConnector> = emptyMap()) =
            renderFilterTree(group, overrides, Dialect.Postgres, DisplayFilterSqlStrategy)

        // A Single value given to In is a shape error, not a one-item list.
        assertEquals(
            Outcome.err("IN expects a list of values"),
            render(FilterGroup(listOf(leaf("o", "id", FilterOp.In, FilterValue.Single(text("1")))))),
        )
        // Month 13 fails Date parsing. The message quotes the literal text and names its kind.
        assertEquals(
            Outcome.err("'2024-13-01' is not a valid Date value"),
            render(FilterGroup(listOf(leaf("o", "d", FilterOp.Eq, FilterValue.Single(FilterLiteral(LiteralKind.Date, "2024-13-01")))))),
        )
        // Contains accepts only a Text literal, so an Int literal is rejected even though "7"
        // could be read as text.
        assertEquals(
            Outcome.err("contains expects a text value"),
            render(FilterGroup(listOf(leaf("o", "n", FilterOp.Contains, FilterValue.Single(FilterLiteral(LiteralKind.Int, "7")))))),
        )
        val group = FilterGroup(
            listOf(
                leaf("o", "a", FilterOp.IsNull),
                FilterNode.Group(FilterGroup()),
                leaf("o", "b", FilterOp.In, FilterValue.ListValue(emptyList()), id = "b"),
                leaf("o", "c", FilterOp.StartsWith, FilterValue.Single(text("x!y"))),
            ),
        )
        // Trace: IsNull gives "o.a IS NULL", and the empty nested group is dropped entirely. The
        // empty IN list becomes "1=0", which is never true. The override keyed "b" joins b to what
        // comes before it with OR, while c keeps the default AND. No parentheses are added for the
        // mixed connectors. In the StartsWith value, the escape character itself is doubled, so
        // "x!y" becomes 'x!!y%'.
        assertEquals(Outcome.ok("o.a IS NULL OR 1=0 AND o.c LIKE 'x!!y%' ESCAPE '!'"), render(group, mapOf("b" to GroupConnector.Or)))
    }

    @Test
    fun `names are quoted only where the dialect folds or needs it`() {
        // Postgres quotes mixed case and spaces, and doubles an embedded quote, so a"b becomes
        // "a""b".
        assertEquals(listOf("orders", "\"Orders\"", "\"order lines\"", "\"a\"\"b\""), listOf("orders", "Orders", "order lines", "a\"b").map { quoteIfRequired(it, Dialect.Postgres) })
        // Db2 is the reverse of Postgres for case: upper-case names stay bare and lower-case ones
        // are quoted.
        assertEquals(listOf("ORDERS", "\"orders\""), listOf("ORDERS", "orders").map { quoteIfRequired(it, Dialect.Db2) })
    }

    @Test
    fun `walkJoinOrder places each table once its join partner is placed`() {
        val s = QuerySpec(
            tables = listOf(TableRef("s", "a", "a"), TableRef("s", "c", "c"), TableRef("s", "b", "b"), TableRef("s", "x", "x")),
            joins = listOf(JoinSpec("c", "b_id", "b", "id"), JoinSpec("a", "id", "b", "a_id"), JoinSpec("c", "a_id", "a", "id")),
        )
        // Trace: a, the first table, is the starting point and is not listed. c is placed through
        // its join to a and has 1 condition. Once c is placed, b joins both c and a and has 2
        // conditions. x has no join and does not appear.
        assertEquals(
            listOf("c" to 1, "b" to 2),
            walkJoinOrder(s).map { it.table.alias to it.conditions.size },
        )
    }

    @Test
    fun `parseLimit falls back to 500 and clamps`() {
        // The Int overload sends zero and negative values to 500 and keeps positive ones.
        assertEquals(listOf(500, 500, 42), listOf(0, -3, 42).map { parseLimit(it) })
        // The String overload reads 42 out of " 42abc". It gives 500 for a negative, a non-number
        // and zero. A 20-digit value beyond Int range is clamped to Int.MAX_VALUE.
        assertEquals(listOf(42, 500, 500, 500, Int.MAX_VALUE), listOf(" 42abc", "-5", "abc", "0", "99999999999999999999").map { parseLimit(it) })
    }
}
