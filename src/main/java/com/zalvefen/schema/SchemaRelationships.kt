/*
 * Derives relationship facts and join candidates from catalog table metadata: how many rows a
 * foreign key can match and whether it is nullable, which foreign keys point at a table, a
 * substring search over tables, direct join edges, and multi-hop join paths. The cardinality and
 * optionality functions feed both the incoming-key list and each foreign key join edge.
 * findJoinPaths builds one CatalogJoinIndex and runs a breadth-first search over edges from
 * findDirectJoinEdges, sorted by orderedEdges and cached per table. Direct edges come from
 * outgoing foreign keys, then incoming ones, then naming-convention matches on indexed columns
 * that skip column pairs a foreign key edge already covers. The constants at the end bound hops,
 * queued states and results.
 */
package com.zalvefen.schema

import com.zalvefen.model.ForeignKeyInfo
import com.zalvefen.model.IndexInfo
import com.zalvefen.model.TableInfo
import com.zalvefen.model.keyColumnNames
import com.zalvefen.model.qualifiedName

/**
 * Returns OneToOne when a primary index, or a unique index known to be non-partial, has exactly
 * the foreign key's columns in any order. For example, key (a, b) with a unique non-partial index
 * on (b, a) gives OneToOne.
 */
fun relationshipCardinality(
    table: TableInfo,
    foreignKey: ForeignKeyInfo,
): RelationshipCardinality {
    // Without complete index metadata, a missing unique index cannot prove ManyToOne, so the
    // answer stays Unknown.
    if (!table.indexMetadata.isComplete) return RelationshipCardinality.Unknown

    val foreignKeyColumns = foreignKey.columns.toSet()
    // isPartial == false excludes both partial indexes and indexes whose partiality is unknown
    // (null).
    val hasExactUniqueIndex = table.indexes.any { index ->
        exactForeignKeyColumns(index, foreignKey, foreignKeyColumns) &&
            (index.isPrimary || (index.isUnique && index.isPartial == false))
    }
    if (hasExactUniqueIndex) return RelationshipCardinality.OneToOne

    // A unique index of unknown partiality might enforce uniqueness only on some rows, so the
    // answer cannot be decided. A unique index known to be partial falls through to ManyToOne.
    val hasPartialOrUnknownUniqueIndex = table.indexes.any { index ->
        !index.isPrimary &&
            index.isUnique &&
            index.isPartial == null &&
            exactForeignKeyColumns(index, foreignKey, foreignKeyColumns)
    }
    if (hasPartialOrUnknownUniqueIndex) return RelationshipCardinality.Unknown

    return RelationshipCardinality.ManyToOne
}

fun relationshipOptionality(
    table: TableInfo,
    foreignKey: ForeignKeyInfo,
): RelationshipOptionality {
    // Each foreign key column is looked up by exact, case-sensitive name; a name absent from the
    // table maps to null.
    val columns = foreignKey.columns.map { columnName -> table.columns.find { it.name == columnName } }
    if (columns.any { it == null }) return RelationshipOptionality.Unknown
    // One nullable column is enough: (a NOT NULL, b NULL) gives Optional.
    return if (columns.any { requireNotNull(it).nullable }) RelationshipOptionality.Optional else RelationshipOptionality.Required
}

/**
 * Matches the referenced schema and table exactly and case-sensitively, so a self-referencing
 * table lists itself. Cardinality and optionality are judged on the source table, which owns the
 * foreign key columns. Results sort case-insensitively by source schema, source table, then key
 * name.
 */
fun incomingForeignKeysFor(
    tables: List<TableInfo>,
    schema: String,
    table: String,
): List<IncomingForeignKey> =
    tables
        .flatMap { source ->
            source.foreignKeys
                .filter { it.referencedSchema == schema && it.referencedTable == table }
                .map { foreignKey ->
                    IncomingForeignKey(
                        name = foreignKey.name,
                        sourceSchema = source.schema,
                        sourceTable = source.name,
                        sourceColumns = foreignKey.columns,
                        referencedColumns = foreignKey.referencedColumns,
                        cardinality = relationshipCardinality(source, foreignKey),
                        optionality = relationshipOptionality(source, foreignKey),
                    )
                }
        }
        .sortedWith(compareBy({ it.sourceSchema.lowercase() }, { it.sourceTable.lowercase() }, { it.name.lowercase() }))

/**
 * Matching is a case-insensitive substring test on the trimmed query; a blank query lists every
 * table in scope with empty match lists.
 */
fun searchCatalogTables(
    tables: List<TableInfo>,
    query: String,
    schemaFilter: String? = null,
): List<CatalogTableMatch> {
    val needle = query.trim().lowercase()
    // Built from all tables, not only the scoped ones, so a foreign key into a schema outside the
    // filter still counts.
    val tableNames = tables.map { it.schema to it.name }.toHashSet()
    // A null or blank filter means every schema; otherwise the schema must equal it exactly.
    val scopedTables = if (schemaFilter.isNullOrBlank()) {
        tables
    } else {
        tables.filter { it.schema == schemaFilter }
    }

    if (needle.isEmpty()) {
        return scopedTables.map { table ->
            CatalogTableMatch(
                schema = table.schema,
                table = table.name,
                qualifiedName = table.qualifiedName(),
                tableSize = table.tableSize.sizeClass,
                matchedColumns = emptyList(),
                matchedIndexes = emptyList(),
                matchedForeignKeys = emptyList(),
            )
        }
    }

    // Columns match on name or data type, so "int" finds any column whose type contains it. Tables
    // with no match of any kind are dropped.
    return scopedTables.mapNotNull { table ->
        val matchedColumns = table.columns
            .filter { it.name.lowercase().contains(needle) || it.dataType.lowercase().contains(needle) }
            .map { it.name }
        val matchedIndexes = table.indexes
            .filter { index ->
                index.name.lowercase().contains(needle) ||
                    index.keyColumnNames().any { it.lowercase().contains(needle) }
            }
            .map { it.name }
        // Only foreign keys pointing at tables present in the catalog are reported.
        val matchedForeignKeys = table.foreignKeys
            .filter { foreignKey ->
                foreignKey.referencedSchema to foreignKey.referencedTable in tableNames &&
                    (
                        foreignKey.name.lowercase().contains(needle) ||
                            foreignKey.columns.any { it.lowercase().contains(needle) } ||
                            foreignKey.referencedColumns.any { it.lowercase().contains(needle) } ||
                            foreignKey.referencedTable.lowercase().contains(needle)
                        )
            }
            .map { it.name }
        // The qualified-name test catches queries that neither the schema nor the table name
        // contains on its own.
        val tableMatched = table.schema.lowercase().contains(needle) ||
            table.name.lowercase().contains(needle) ||
            table.qualifiedName().lowercase().contains(needle) ||
            matchedColumns.isNotEmpty() ||
            matchedIndexes.isNotEmpty() ||
            matchedForeignKeys.isNotEmpty()
        if (!tableMatched) {
            null
        } else {
            CatalogTableMatch(
                schema = table.schema,
                table = table.name,
                qualifiedName = table.qualifiedName(),
                tableSize = table.tableSize.sizeClass,
                matchedColumns = matchedColumns,
                matchedIndexes = matchedIndexes,
                matchedForeignKeys = matchedForeignKeys,
            )
        }
    }
}

/**
 * Builds a fresh index per call; findJoinPaths builds one and reuses it for every table it
 * expands.
 */
fun findDirectJoinEdges(
    tables: List<TableInfo>,
    fromSchema: String,
    fromTable: String,
    includeIndexedColumns: Boolean = true,
): List<JoinEdge> {
    val index = CatalogJoinIndex(tables)
    return findDirectJoinEdges(index, fromSchema, fromTable, includeIndexedColumns)
}

/**
 * Adds edges in a fixed order: outgoing foreign keys, incoming foreign keys, then indexed-column
 * matches. distinct() then drops exact duplicates.
 */
private fun findDirectJoinEdges(
    index: CatalogJoinIndex,
    fromSchema: String,
    fromTable: String,
    includeIndexedColumns: Boolean,
): List<JoinEdge> {
    // An unknown start table yields no edges.
    val from = index.byQualifiedName[fromSchema to fromTable] ?: return emptyList()
    val edges = mutableListOf<JoinEdge>()
    // Holds (other table, column pair) entries already joined by a foreign key, so the
    // indexed-column pass does not add them again.
    val foreignKeyColumns = mutableSetOf<ForeignKeyPair>()

    // A null edge means a column was missing or column categories differed; it adds nothing.
    fun addForeignKeyEdge(other: TableInfo, edge: JoinEdge?) {
        if (edge != null) {
            foreignKeyColumns.addAll(other.foreignKeyPairs(edge))
            edges.add(edge)
        }
    }

    // Only keys with matching, non-empty column lists whose referenced table is in the catalog
    // become edges.
    from.foreignKeys
        .filter(::isCompleteForeignKey)
        .forEach { foreignKey ->
            val target = index.byQualifiedName[foreignKey.referencedSchema to foreignKey.referencedTable] ?: return@forEach
            addForeignKeyEdge(
                other = target,
                edge = from.foreignKeyJoinEdge(
                    to = target,
                    foreignKey = foreignKey,
                    leftColumns = foreignKey.columns,
                    rightColumns = foreignKey.referencedColumns,
                    ownerForCardinality = from,
                ),
            )
        }

    // For incoming keys this table holds the referenced columns, so left and right swap.
    // Cardinality and optionality are still judged on the source table that owns the key.
    index.incomingForeignKeysByTarget[from.schema to from.name]
        .orEmpty()
        .forEach { (source, foreignKey) ->
            addForeignKeyEdge(
                other = source,
                edge = from.foreignKeyJoinEdge(
                    to = source,
                    foreignKey = foreignKey,
                    leftColumns = foreignKey.referencedColumns,
                    rightColumns = foreignKey.columns,
                    ownerForCardinality = source,
                ),
            )
        }

    if (includeIndexedColumns) {
        edges.addAll(from.indexedColumnEdges(index, foreignKeyColumns))
    }

    return edges.distinct()
}

private fun TableInfo.foreignKeyJoinEdge(
    to: TableInfo,
    foreignKey: ForeignKeyInfo,
    leftColumns: List<String>,
    rightColumns: List<String>,
    ownerForCardinality: TableInfo,
): JoinEdge? {
    // A single unresolvable column or category mismatch drops the whole foreign key edge.
    val columns = columnPairs(this, leftColumns, to, rightColumns) ?: return null
    return JoinEdge(
        fromSchema = schema,
        fromTable = name,
        toSchema = to.schema,
        toTable = to.name,
        kind = JoinCandidateKind.ForeignKey,
        columns = columns,
        foreignKeyName = foreignKey.name,
        cardinality = relationshipCardinality(ownerForCardinality, foreignKey),
        optionality = relationshipOptionality(ownerForCardinality, foreignKey),
    )
}

/**
 * Keys entries by the other table, matching the lookup in indexedColumnEdges, which builds
 * ForeignKeyPair from the candidate table.
 */
private fun TableInfo.foreignKeyPairs(edge: JoinEdge): List<ForeignKeyPair> =
    edge.columns.map { pair ->
        ForeignKeyPair(
            schema = schema,
            table = name,
            columns = pair,
        )
    }

/**
 * Pairs each join-eligible column with same-category columns of other tables, then groups the
 * surviving pairs into one edge per target table.
 */
private fun TableInfo.indexedColumnEdges(
    index: CatalogJoinIndex,
    foreignKeyColumns: Set<ForeignKeyPair>,
): List<JoinEdge> {
    val edges = mutableMapOf<Pair<String, String>, MutableList<JoinColumnPair>>()
    columns
        .filter { it.joinEligible }
        .forEach { column ->
            index.joinEligibleByCategory[column.category].orEmpty().forEach { (otherTable, otherColumn) ->
                if (otherTable.schema == schema && otherTable.name == name) return@forEach
                // Shared category alone is not enough; the names must also fit the convention
                // check.
                if (!columnsCompatibleByConvention(
                        leftTable = name,
                        leftColumn = column.name,
                        rightTable = otherTable.name,
                        rightColumn = otherColumn.name,
                    )
                ) {
                    return@forEach
                }
                val pair = JoinColumnPair(column.name, otherColumn.name)
                // Column pairs already covered by a foreign key edge are skipped.
                if (ForeignKeyPair(
                        schema = otherTable.schema,
                        table = otherTable.name,
                        columns = pair,
                    ) in foreignKeyColumns
                ) {
                    return@forEach
                }
                // Pairs to the same target accumulate, so two matching columns produce one edge
                // with two pairs.
                edges.getOrPut(otherTable.schema to otherTable.name) { mutableListOf() }.add(pair)
            }
        }

    // Targets sort case-insensitively by schema then table, independent of map insertion order.
    return edges.entries
        .sortedWith(compareBy({ it.key.first.lowercase() }, { it.key.second.lowercase() }))
        .map { (target, columns) ->
            JoinEdge(
                fromSchema = schema,
                fromTable = name,
                toSchema = target.first,
                toTable = target.second,
                kind = JoinCandidateKind.IndexedColumns,
                columns = columns.distinct(),
            )
        }
}

/**
 * Returns up to FIND_JOIN_PATHS_MAX_RESULTS shortest paths. maxHops is clamped to 1..3, so 0
 * becomes 1 and 5 becomes 3. The same start and target give an empty list.
 */
fun findJoinPaths(
    tables: List<TableInfo>,
    fromSchema: String,
    fromTable: String,
    toSchema: String,
    toTable: String,
    maxHops: Int = FIND_JOIN_PATHS_DEFAULT_HOPS,
    includeIndexedColumns: Boolean = true,
): List<JoinPath> {
    val hops = maxHops.coerceIn(1, FIND_JOIN_PATHS_MAX_HOPS)
    if (fromSchema == toSchema && fromTable == toTable) return emptyList()

    val index = CatalogJoinIndex(tables)
    // Tables recur across many paths, so each table's sorted edges are computed once per call.
    val edgeCache = mutableMapOf<Pair<String, String>, List<JoinEdge>>()
    fun edgesFor(schema: String, table: String): List<JoinEdge> =
        edgeCache.getOrPut(schema to table) {
            orderedEdges(
                index = index,
                schema = schema,
                table = table,
                includeIndexedColumns = includeIndexedColumns,
            )
        }

    val paths = mutableListOf<JoinPath>()
    // Each entry carries its own visited set: a table may occur in different paths, never twice in
    // one.
    val queue = ArrayDeque<Pair<JoinPath, Set<Pair<String, String>>>>()
    val startVisited = fromSchema to fromTable
    // Counts every enqueue ever made, not the live queue size, so MAX_BFS_QUEUE_STATES bounds
    // total work.
    var queuedStates = 0

    // Caps the total number of states the breadth-first search may enqueue.
    fun tryEnqueue(path: JoinPath, visited: Set<Pair<String, String>>): Boolean {
        if (queuedStates >= MAX_BFS_QUEUE_STATES) return false
        queue.add(path to visited)
        queuedStates += 1
        return true
    }

    for (edge in edgesFor(fromSchema, fromTable)) {
        val target = edge.toSchema to edge.toTable
        // A self-referencing edge back to the start table is skipped.
        if (target == startVisited) continue
        val path = JoinPath(listOf(edge))
        if (!tryEnqueue(path, setOf(startVisited, target))) break
    }

    // Paths leave the queue in order of length; currentLevel is the length now being processed.
    var currentLevel = 1
    while (queue.isNotEmpty()) {
        val (path, visited) = queue.removeFirst()
        val pathLength = path.steps.size
        // Stops only on entering a longer level with enough results, so every path of the shortest
        // lengths is found first.
        if (pathLength > currentLevel) {
            if (paths.size >= FIND_JOIN_PATHS_MAX_RESULTS) break
            currentLevel = pathLength
        }
        if (paths.size >= MAX_ENUMERATED_JOIN_PATHS) break

        val last = path.steps.last()
        // A path that reaches the target is recorded and never extended.
        if (last.toSchema == toSchema && last.toTable == toTable) {
            paths.add(path)
            continue
        }

        // Paths at the hop limit, or found once enough results exist, are not extended. Queued
        // paths of the same length are still checked for reaching the target.
        if (pathLength == hops || paths.size >= FIND_JOIN_PATHS_MAX_RESULTS) continue

        for (edge in edgesFor(last.toSchema, last.toTable)) {
            val target = edge.toSchema to edge.toTable
            // Skipping visited tables prevents cycles within a path.
            if (target in visited) continue
            // Once the enqueue cap is hit, no further states are added anywhere.
            if (!tryEnqueue(JoinPath(path.steps + edge), visited + target)) break
        }
    }

    // Ties in length break on the case-insensitive chain of step destinations, for example
    // "s.b|s.c". The order is therefore stable before truncation.
    return paths
        .distinct()
        .sortedWith(
            compareBy(
                { it.steps.size },
                {
                    it.steps.joinToString("|") { step ->
                        "${step.toSchema}.${step.toTable}"
                    }.lowercase()
                },
            ),
        )
        .take(FIND_JOIN_PATHS_MAX_RESULTS)
}

/**
 * Foreign key edges come before indexed-column edges, then by target, so the search expands them
 * first and the enqueue cap favours them.
 */
private fun orderedEdges(
    index: CatalogJoinIndex,
    schema: String,
    table: String,
    includeIndexedColumns: Boolean,
): List<JoinEdge> =
    findDirectJoinEdges(index, schema, table, includeIndexedColumns)
        .sortedWith(
            compareBy(
                {
                    when (it.kind) {
                        JoinCandidateKind.ForeignKey -> 0
                        JoinCandidateKind.IndexedColumns -> 1
                    }
                },
                { it.toSchema.lowercase() },
                { it.toTable.lowercase() },
            ),
        )

/**
 * Requires non-empty column lists of equal length, so zip in columnPairs pairs every column.
 */
internal fun isCompleteForeignKey(foreignKey: ForeignKeyInfo): Boolean =
    foreignKey.columns.isNotEmpty() && foreignKey.columns.size == foreignKey.referencedColumns.size

/**
 * Returns null when any named column is missing on either side or the paired columns differ in
 * category.
 */
private fun columnPairs(
    left: TableInfo,
    leftColumns: List<String>,
    right: TableInfo,
    rightColumns: List<String>,
): List<JoinColumnPair>? =
    leftColumns.zip(rightColumns).map { (leftName, rightName) ->
        val leftColumn = left.columns.find { it.name == leftName } ?: return null
        val rightColumn = right.columns.find { it.name == rightName } ?: return null
        if (leftColumn.category != rightColumn.category) return null
        JoinColumnPair(leftName, rightName)
    }

/**
 * For tables "users" and "orders", users.id matches orders.users_id and orders.customer_id matches
 * users.customer_id. id matches id only through the exception returned as false.
 */
private fun columnsCompatibleByConvention(
    leftTable: String,
    leftColumn: String,
    rightTable: String,
    rightColumn: String,
): Boolean {
    val leftName = leftColumn.lowercase()
    val rightName = rightColumn.lowercase()
    // Two plain "id" columns are distinct primary keys rather than a join, so they are rejected
    // before the equal-name rule.
    if (leftName == "id" && rightName == "id") return false
    if (leftName == rightName) return true

    // An "id" column matches a "<table>_id" column naming its own table on the other side.
    return (leftName == "id" && rightName == "${leftTable.lowercase()}_id") ||
        (rightName == "id" && leftName == "${rightTable.lowercase()}_id")
}

/**
 * Prefers keys when present. Any expression key or key without a column gives null, because then
 * the index's columns cannot be known. With no keys, it falls back to the index's column list.
 */
private fun IndexInfo.exactKeyColumnNames(): List<String>? {
    if (keys.isNotEmpty()) {
        if (keys.any { it.expression || it.column == null }) return null
        return keys.map { requireNotNull(it.column) }
    }
    return columns
}

private fun exactForeignKeyColumns(
    index: IndexInfo,
    foreignKey: ForeignKeyInfo,
    foreignKeyColumns: Set<String>,
): Boolean {
    // An index with no exact column list never counts as covering the foreign key.
    val keyColumns = index.exactKeyColumnNames() ?: return false
    // The size check and set check together ignore order but require the same column count. For
    // example, index (a, b, c) does not match key (a, b).
    return keyColumns.size == foreignKey.columns.size && keyColumns.toSet() == foreignKeyColumns
}

/**
 * Public hop and result limits; findJoinPaths clamps maxHops to FIND_JOIN_PATHS_MAX_HOPS and
 * defaults it to FIND_JOIN_PATHS_DEFAULT_HOPS.
 */
const val FIND_JOIN_PATHS_MAX_HOPS = 3
const val FIND_JOIN_PATHS_MAX_RESULTS = 10
const val FIND_JOIN_PATHS_DEFAULT_HOPS = 2
/**
 * Internal safety caps on recorded paths and total enqueued search states.
 */
private const val MAX_ENUMERATED_JOIN_PATHS = 256
private const val MAX_BFS_QUEUE_STATES = 2048
