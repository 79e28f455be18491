package com.zalvefen.adapter

import com.zalvefen.model.ColumnCategory
import com.zalvefen.model.ColumnInfo
import com.zalvefen.model.EvidenceConfidence
import com.zalvefen.model.ForeignKeyInfo
import com.zalvefen.model.IndexInfo
import com.zalvefen.model.IndexKey
import com.zalvefen.model.IndexMetadata
import com.zalvefen.model.Schema
import com.zalvefen.model.TableInfo
import com.zalvefen.model.TableSize
import com.zalvefen.model.TableSizeClass
import com.zaxxer.hikari.HikariDataSource
import java.sql.Connection
import java.sql.ResultSet

/** Runs a catalog query and maps each row with [map]. */
internal fun <T> metadataRows(conn: Connection, sql: String, map: (ResultSet) -> T): List<T> =
    conn.createStatement().use { st ->
        st.executeQuery(sql).use { rs ->
            buildList {
                while (rs.next()) add(map(rs))
            }
        }
    }

/** A catalog string without the blanks Db2 pads CHAR columns with; null reads as empty. */
internal fun readString(rs: ResultSet, index: Int): String = rs.getString(index)?.trimEnd().orEmpty()

internal fun readString(rs: ResultSet, label: String): String = rs.getString(label)?.trimEnd().orEmpty()

/** A column row; its category and join eligibility come from the type name. */
internal fun columnRow(
    rs: ResultSet,
    schemaCol: String,
    tableCol: String,
    nameCol: String,
    typeCol: String,
    nullsCol: String,
    nullableValue: String,
): MetadataColumn {
    val type = readString(rs, typeCol).trim()
    val upper = type.uppercase()
    val category = columnCategory(upper)
    // Large objects and long strings hold text but are never join keys.
    val isLong = "LOB" in upper || "LONG" in upper
    return MetadataColumn(
        MetadataTableKey(readString(rs, schemaCol), readString(rs, tableCol)),
        ColumnInfo(
            name = readString(rs, nameCol),
            dataType = type,
            nullable = readString(rs, nullsCol).trim().equals(nullableValue, ignoreCase = true),
            category = category,
            joinEligible = !isLong && category in setOf(ColumnCategory.Integer, ColumnCategory.Decimal, ColumnCategory.Text),
        ),
    )
}

/** The category of an upper-case type name, as LUW names it or as z/OS codes it (VARG, VARBIN, ...). */
private fun columnCategory(upper: String): ColumnCategory = when {
    "INT" in upper -> ColumnCategory.Integer
    "DEC" in upper || "NUM" in upper -> ColumnCategory.Decimal
    upper in setOf("REAL", "DOUBLE", "FLOAT") -> ColumnCategory.Float
    "BOOL" in upper -> ColumnCategory.Boolean
    "DATE" in upper || "TIME" in upper -> ColumnCategory.Temporal
    "BLOB" in upper || "BIN" in upper || "BIT" in upper -> ColumnCategory.Binary
    "CHAR" in upper || "GRAPHIC" in upper || "CLOB" in upper || "TEXT" in upper || "VARG" in upper || "LONGVAR" in upper ->
        ColumnCategory.Text
    else -> ColumnCategory.Other
}

/** One column pair of a foreign key, from the aliased columns table_schema ... referenced_column. */
internal fun foreignKeyRow(rs: ResultSet): MetadataForeignKey = MetadataForeignKey(
    MetadataTableKey(readString(rs, "table_schema"), readString(rs, "table_name")),
    readString(rs, "constraint_name"),
    readString(rs, "column_name"),
    readString(rs, "referenced_schema"),
    readString(rs, "referenced_table"),
    readString(rs, "referenced_column"),
)

/** Row counts from catalog statistics; Db2 reports -1 when a table has none, which reads as unknown. */
internal fun tableSizes(
    conn: Connection,
    sql: String,
    countColumn: String,
    confidence: EvidenceConfidence,
    schemaCol: String,
    tableCol: String,
): Map<MetadataTableKey, TableSize> = metadataRows(conn, sql) { rs ->
    val count = (rs.getObject(countColumn) as? Number)?.toLong()?.takeIf { it >= 0 }
    MetadataTableKey(readString(rs, schemaCol), readString(rs, tableCol)) to
        TableSize(count, TableSizeClass.of(count), confidence)
}.toMap()

/**
 * Joins the catalog rows into tables: one IndexInfo per index from its rows (INCLUDE columns are
 * not keys), one ForeignKeyInfo per constraint. The catalog lists every index, so index metadata
 * is complete.
 */
internal fun assembleSchema(
    tables: List<MetadataTableKey>,
    columns: List<MetadataColumn>,
    indexes: List<MetadataIndex>,
    foreignKeys: List<MetadataForeignKey>,
    tableSizes: Map<MetadataTableKey, TableSize>,
): Schema {
    val columnsByTable = columns.groupBy({ it.table }, { it.column })
    val indexesByTable = indexes.filterNot { it.isInvalid }.groupBy { it.table }
    val foreignKeysByTable = foreignKeys.groupBy { it.table }
    return Schema(
        tables.map { key ->
            TableInfo(
                schema = key.schema,
                name = key.table,
                columns = columnsByTable[key].orEmpty(),
                indexes = indexesByTable[key].orEmpty().groupBy { it.name }.map { (name, rows) ->
                    val keys = rows.filterNot { it.isIncluded }
                    IndexInfo(
                        name = name,
                        columns = keys.mapNotNull { it.column },
                        keys = keys.map { IndexKey(it.column, it.isVirtualExpression, it.sortDirection) },
                        isPrimary = rows.first().isPrimary,
                        isUnique = rows.first().isUnique,
                        isPartial = rows.first().capabilities.partial,
                    )
                },
                foreignKeys = foreignKeysByTable[key].orEmpty().groupBy { it.name }.map { (name, rows) ->
                    ForeignKeyInfo(
                        name = name,
                        columns = rows.map { it.column },
                        referencedSchema = rows.first().referencedSchema,
                        referencedTable = rows.first().referencedTable,
                        referencedColumns = rows.map { it.referencedColumn },
                    )
                },
                indexMetadata = IndexMetadata(isComplete = true),
                tableSize = tableSizes[key] ?: TableSize(),
            )
        },
    )
}

/** Runs the probe query to prove the connection works, then reports the server's version. */
internal fun probeVersion(dataSource: HikariDataSource, sql: String): String =
    dataSource.connection.use { conn ->
        conn.createStatement().use { st -> st.executeQuery(sql).use { it.next() } }
        conn.metaData.let { "${it.databaseProductName} ${it.databaseProductVersion}" }
    }

/** Object types of EXPLAIN_OBJECT that are tables (plain, partitioned, table functions). */
internal fun isDb2TableObject(type: String?): Boolean = type?.trim()?.uppercase() in setOf("TA", "DP", "TF")

internal fun isDb2IndexObject(type: String?): Boolean = type?.trim()?.uppercase() in setOf("IX", "RX")
