/*
 * Checks the schema-relationship helpers on four tables in schema app. Each has an id primary key.
 * purchase and profile declare foreign keys to customer; profile's key column is nullable and has
 * a unique index. invoice shares the customer_id column name but declares no key. The tests cover
 * catalog search, incoming keys with cardinality and optionality, direct join edges, and multi-hop
 * join paths.
 */
package com.zalvefen.schema

import com.zalvefen.model.ColumnCategory
import com.zalvefen.model.ColumnInfo
import com.zalvefen.model.ForeignKeyInfo
import com.zalvefen.model.IndexInfo
import com.zalvefen.model.IndexMetadata
import com.zalvefen.model.TableInfo
import com.zalvefen.model.TableSize
import com.zalvefen.model.TableSizeClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SchemaRelationshipsTest {
    private fun int(name: String, nullable: Boolean = false) = ColumnInfo(name, "INTEGER", nullable, ColumnCategory.Integer, true)
    /**
     * Every table gets a primary unique index named <name>_pk on id, complete index metadata and a
     * Small size of 10.
     */
    private fun table(name: String, columns: List<ColumnInfo>, indexes: List<IndexInfo> = emptyList(), fks: List<ForeignKeyInfo> = emptyList()) =
        TableInfo(
            "app", name, columns, listOf(IndexInfo("${name}_pk", listOf("id"), isPrimary = true, isUnique = true)) + indexes, fks,
            IndexMetadata(isComplete = true), TableSize(10, TableSizeClass.Small),
        )
    /**
     * Each key maps customer_id to app.customer.id; only the constraint name changes.
     */
    private fun fk(name: String) = ForeignKeyInfo(name, listOf("customer_id"), "app", "customer", listOf("id"))

    private val tables = listOf(
        table("customer", listOf(int("id"), ColumnInfo("name", "VARCHAR", true, ColumnCategory.Text, true))),
        table("purchase", listOf(int("id"), int("customer_id")), fks = listOf(fk("purchase_customer_fk"))),
        table(
            "profile", listOf(int("id"), int("customer_id", nullable = true)),
            listOf(IndexInfo("profile_customer_uq", listOf("customer_id"), isUnique = true, isPartial = false)),
            listOf(fk("profile_customer_fk")),
        ),
        // No declared key: joins only by the column naming convention.
        table("invoice", listOf(int("id"), int("customer_id"))),
    )

    @Test
    fun `searchCatalogTables matches names, columns and foreign keys`() {
        // The search query is trimmed and matched regardless of case. Only the three tables with a
        // customer_id column match, in list order; customer itself does not.
        val matches = searchCatalogTables(tables, " CUSTOMER_ID ")
        assertEquals(listOf("purchase", "profile", "invoice"), matches.map { it.table })
        // matches[1] is profile, whose unique index and foreign key both cover the searched
        // column.
        assertEquals(listOf("profile_customer_uq"), matches[1].matchedIndexes)
        assertEquals(listOf("profile_customer_fk"), matches[1].matchedForeignKeys)
        // An empty query under a schema filter returns every table of that schema, and none for an
        // unknown schema.
        assertEquals(4, searchCatalogTables(tables, "", "app").size)
        assertEquals(0, searchCatalogTables(tables, "", "other").size)
    }

    @Test
    fun `incoming foreign keys carry cardinality and optionality`() {
        // profile's unique non-partial index on customer_id makes its key OneToOne, and the
        // nullable column makes it Optional. purchase has no such index, giving ManyToOne and
        // Required. profile comes first, the reverse of the table list order. invoice declares no
        // key and is absent.
        assertEquals(
            listOf(
                IncomingForeignKey("profile_customer_fk", "app", "profile", listOf("customer_id"), listOf("id"), RelationshipCardinality.OneToOne, RelationshipOptionality.Optional),
                IncomingForeignKey("purchase_customer_fk", "app", "purchase", listOf("customer_id"), listOf("id"), RelationshipCardinality.ManyToOne, RelationshipOptionality.Required),
            ),
            incomingForeignKeysFor(tables, "app", "customer"),
        )
        // Incomplete index metadata proves nothing about uniqueness.
        assertEquals(RelationshipCardinality.Unknown, relationshipCardinality(tables[1].copy(indexMetadata = IndexMetadata(false)), fk("x")))
    }

    @Test
    fun `direct join edges come from foreign keys both ways and from naming conventions`() {
        // Foreign-key edges are listed before convention-based ones, which carry no cardinality.
        assertEquals(
            listOf(
                Triple("purchase", JoinCandidateKind.ForeignKey, RelationshipCardinality.ManyToOne),
                Triple("profile", JoinCandidateKind.ForeignKey, RelationshipCardinality.OneToOne),
                Triple("invoice", JoinCandidateKind.IndexedColumns, null),
            ),
            findDirectJoinEdges(tables, "app", "customer").map { Triple(it.toTable, it.kind, it.cardinality) },
        )
        // The column pair goes from the starting table's id to invoice's customer_id.
        assertEquals(listOf(JoinColumnPair("id", "customer_id")), findDirectJoinEdges(tables, "app", "customer")[2].columns)
        // Turning off includeIndexedColumns drops the convention-based invoice edge.
        assertEquals(listOf("purchase", "profile"), findDirectJoinEdges(tables, "app", "customer", includeIndexedColumns = false).map { it.toTable })
    }

    @Test
    fun `join paths are shortest first and never revisit a table`() {
        val paths = findJoinPaths(tables, "app", "purchase", "app", "profile")
        // The direct edge between purchase and profile is a single step, so it comes first.
        assertEquals(listOf("profile"), paths.first().steps.map { it.toTable })
        // The two-step paths go through customer or invoice, and neither returns to purchase.
        assertEquals(listOf(listOf("customer", "profile"), listOf("invoice", "profile")), paths.drop(1).map { p -> p.steps.map { it.toTable } })
        // maxHops = 0 allows no intermediate table, so only the direct path is left.
        assertEquals(listOf(listOf("profile")), findJoinPaths(tables, "app", "purchase", "app", "profile", maxHops = 0).map { p -> p.steps.map { it.toTable } })
        // A path from a table to itself is empty, not zero-length.
        assertEquals(emptyList<JoinPath>(), findJoinPaths(tables, "app", "purchase", "app", "purchase"))
    }
}
