/*
 * Resolves a parsed SELECT against the catalog. build first resolves the FROM table and each
 * joined table into the ordered tables list, which every later column lookup reads. Columns, join
 * conditions, GROUP BY and ORDER BY terms then become alias-and-column pairs. The WHERE tree
 * becomes nested FilterGroups whose leaves carry literals typed by the column's category. Text
 * predicates in the shapes the friendly ops write are read back into those ops. An unresolved or
 * ambiguous name throws through fail.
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
import com.zalvefen.model.QuerySpec
import com.zalvefen.model.Schema
import com.zalvefen.model.SortSpec
import com.zalvefen.model.TableRef

/**
 * Turns a parsed SELECT into a [QuerySpec] on the tables of [schema]; unqualified tables are looked up
 * in [defaultSchema]. Throws [SqlParseException] at the first name it cannot resolve.
 */
internal class SqlSpecBuilder(
    private val dialect: Dialect,
    private val schema: Schema,
    private val defaultSchema: String?,
    private val ast: SqlSelectAst,
) {
    /**
     * Filled in FROM-then-join order; its order becomes QuerySpec.tables, so the FROM table stays
     * first.
     */
    private val tables = mutableListOf<ResolvedTable>()

    /**
     * Tables are resolved before anything else because resolve searches only the tables already in
     * the list.
     */
    fun build(): SqlParseResult {
        (listOf(ast.from) + ast.joins.map { it.table }).forEach(::resolveTable)
        val spec = QuerySpec(
            tables = tables.map { TableRef(it.info.schema, it.info.name, it.alias) },
            columns = ast.columns.map { c -> resolve(c).let { ColumnSel(it.first.alias, it.second.name) } },
            joins = ast.joins.flatMap { join ->
                join.on.map { (l, r) ->
                    val (lt, lc) = resolve(l)
                    // Either side of a join condition may name either table; the sides are kept as
                    // written.
                    val (rt, rc) = resolve(r)
                    JoinSpec(lt.alias, lc.name, rt.alias, rc.name)
                }
            },
            filters = ast.where?.let(::group) ?: FilterGroup(),
            groups = ast.groupBy.map { c -> resolve(c).let { GroupSpec(it.first.alias, it.second.name) } },
            sorts = ast.orderBy.map { (c, dir) -> resolve(c).let { SortSpec(it.first.alias, it.second.name, dir) } },
            distinct = ast.distinct,
            limit = ast.limit,
            // A statement with no row limit asks for every row.
            uncapped = ast.limit == null,
        )
        return SqlParseResult.Success(spec)
    }


    /**
     * A null wanted schema matches every schema. Two tables of one name in different schemas then
     * make singleOrNull null, which is reported as an unknown table.
     */
    private fun resolveTable(ref: SqlTableRefAst) {
        val wanted = ref.schema?.name ?: defaultSchema
        val info = schema.tables.singleOrNull { it.name == ref.name.name && (wanted == null || it.schema == wanted) }
            ?: fail("Unknown table ${listOfNotNull(wanted, ref.name.name).joinToString(".")}", ref.span)
        // Without an alias the table name serves as the alias, so `orders JOIN orders` fails as a
        // duplicate alias.
        val alias = (ref.alias ?: ref.name).name
        if (tables.any { it.alias == alias }) fail("Table alias $alias is used twice", ref.span)
        tables += ResolvedTable(info, alias)
    }

    private fun resolve(ref: SqlColumnRefAst): Pair<ResolvedTable, ColumnInfo> {
        val qualifier = ref.qualifier
        // A qualifier must equal an alias exactly; an unqualified column is looked for in every
        // table.
        val scope = tables.filter { qualifier == null || it.alias == qualifier.name }
        if (qualifier != null && scope.isEmpty()) fail("Unknown table or alias ${qualifier.name}", qualifier.span)
        val hits = scope.mapNotNull { t -> t.info.columns.find { it.name == ref.name.name }?.let { t to it } }
        // A column found in two tables fails unless it is qualified.
        return hits.singleOrNull()
            ?: fail(if (hits.isEmpty()) "Unknown column ${ref.name.name}" else "Column ${ref.name.name} is in more than one table", ref.span)
    }

    /**
     * A lone top-level predicate becomes a one-child group with FilterGroup's default connector.
     */
    private fun group(c: SqlConditionAst): FilterGroup = when (c) {
        is SqlConditionAst.And -> FilterGroup(c.children.map(::node), GroupConnector.And)
        is SqlConditionAst.Or -> FilterGroup(c.children.map(::node), GroupConnector.Or)
        is SqlConditionAst.Predicate -> FilterGroup(listOf(node(c)))
    }

    /**
     * Nested And/Or conditions become child groups, keeping the parse tree's nesting.
     */
    private fun node(c: SqlConditionAst): FilterNode =
        if (c is SqlConditionAst.Predicate) FilterNode.Leaf(leaf(c)) else FilterNode.Group(group(c))

    private fun leaf(p: SqlConditionAst.Predicate): FilterSpec {
        val (table, column) = resolve(p.column)
        // ILIKE counts here too, so its pattern is typed as text.
        val isLike = p.op == FilterOp.Like || p.op == FilterOp.NotLike || p.op == FilterOp.Ilike
        // A LIKE pattern is text whatever the column's type.
        val kind = if (isLike) LiteralKind.Text else literalKind(column)
        // Every value of one predicate gets the same kind, taken from its column.
        val literals = p.values.map { FilterLiteral(kind, it.text) }
        // Set only when the predicate has exactly one value and it is a text literal.
        val text = p.values.singleOrNull()?.takeIf { it.form == LiteralForm.Text }?.text
        // `= ''` and `<> ''` are what IsEmpty and IsNotEmpty write, and a `!`-escaped pattern of the
        // friendly shape is what a friendly op writes: read them as those ops.
        val friendly = text?.takeIf { p.likeEscape && p.op != FilterOp.NotLike }?.let { friendlyPattern(it, p.op == FilterOp.Ilike) }
        val (op, value) = when {
            // The empty-string checks come before the friendly check, so `= ''` always becomes
            // IsEmpty.
            text == "" && p.op == FilterOp.Eq -> FilterOp.IsEmpty to null
            text == "" && p.op == FilterOp.NotEq -> FilterOp.IsNotEmpty to null
            // For example, `name LIKE '%a!_b%' ESCAPE '!'` becomes Contains with the text a_b.
            friendly != null -> friendly.first to FilterValue.Single(FilterLiteral(LiteralKind.Text, friendly.second))
            p.op == FilterOp.In || p.op == FilterOp.NotIn -> p.op to FilterValue.ListValue(literals)
            // The parser gives BETWEEN exactly two values.
            p.op == FilterOp.Between -> p.op to FilterValue.Pair(literals[0], literals[1])
            else -> p.op to literals.singleOrNull()?.let { FilterValue.Single(it) }
        }
        // The escape flag is kept only when the pattern stayed a plain LIKE.
        return FilterSpec(table.alias, column.name, op, value, p.likeEscape && friendly == null)
    }

    private fun literalKind(column: ColumnInfo): LiteralKind = when (column.category) {
        ColumnCategory.Integer -> LiteralKind.Int
        ColumnCategory.Decimal -> LiteralKind.Decimal
        ColumnCategory.Float -> LiteralKind.Float
        ColumnCategory.Boolean -> LiteralKind.Bool
        // Temporal types are told apart by their type name: exactly DATE, or a name containing
        // TIMESTAMP or DATETIME (such as TIMESTAMP WITH TIME ZONE); anything else, such as TIME,
        // is compared as text.
        ColumnCategory.Temporal -> column.dataType.uppercase().let {
            when {
                it == "DATE" -> LiteralKind.Date
                "TIMESTAMP" in it || "DATETIME" in it -> LiteralKind.DateTime
                else -> LiteralKind.Text
            }
        }
        else -> LiteralKind.Text
    }
}

/**
 * Reads a `!`-escaped LIKE pattern back into the friendly op and text that friendlyPatternText wrote,
 * or null when it is not of that shape. Only `%text%` is read as case-insensitive.
 */
private fun friendlyPattern(pattern: String, ignoreCase: Boolean): Pair<FilterOp, String>? {
    // Each char of the pattern with whether it was escaped.
    val units = mutableListOf<Pair<Char, Boolean>>()
    // Each `!` must be followed by `!`, `%` or `_`; any other character, or the end, means the
    // pattern is not of the friendly shape.
    var i = 0
    while (i < pattern.length) {
        if (pattern[i] != '!') {
            units += pattern[i++] to false
            continue
        }
        val escaped = pattern.getOrNull(i + 1)?.takeIf { it in "!%_" } ?: return null
        units += escaped to true
        i += 2
    }
    val lead = units.firstOrNull() == ('%' to false)
    // The size check keeps a lone `%` from counting as both leading and trailing.
    val trail = units.size > (if (lead) 1 else 0) && units.last() == ('%' to false)
    val inner = units.subList(if (lead) 1 else 0, units.size - if (trail) 1 else 0)
    // An unescaped wildcard inside the text rules out every friendly op.
    if (inner.any { !it.second && it.first in "%_" }) return null
    // `ab%` gives StartsWith ab and `%ab` gives EndsWith ab. A pattern with no unescaped `%` at
    // either end stays a plain LIKE.
    val op = when {
        lead && trail -> if (ignoreCase) FilterOp.ContainsIgnoreCase else FilterOp.Contains
        ignoreCase -> return null
        trail -> FilterOp.StartsWith
        lead -> FilterOp.EndsWith
        else -> return null
    }
    // The escaped characters come back as plain text, so `a!%b%` gives StartsWith a%b.
    return op to inner.joinToString("") { it.first.toString() }
}
