package com.zalvefen.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A table of the introspected catalog with its columns, indexes, foreign keys and size. */
@Serializable
data class TableInfo(
    val schema: String,
    val name: String,
    val columns: List<ColumnInfo>,
    val indexes: List<IndexInfo> = emptyList(),
    @SerialName("foreign_keys") val foreignKeys: List<ForeignKeyInfo> = emptyList(),
    @SerialName("index_metadata") val indexMetadata: IndexMetadata = IndexMetadata(isComplete = false),
    @SerialName("table_size") val tableSize: TableSize = TableSize(),
)

/** Whether [TableInfo.indexes] lists every index of the table, so a missing one proves absence. */
@Serializable
data class IndexMetadata(
    @SerialName("is_complete") val isComplete: Boolean,
)

/** Row count of a table as the catalog reports it, its [sizeClass] and how far it can be trusted. */
@Serializable
data class TableSize(
    @SerialName("row_count") val rowCount: Long? = null,
    @SerialName("size_class") val sizeClass: TableSizeClass = TableSizeClass.Unknown,
    val confidence: EvidenceConfidence = EvidenceConfidence.Low,
)

/** Coarse size of a table; same bounds as the plan row bands (10,000 and 100,000 rows). */
@Serializable
enum class TableSizeClass {
    Unknown,
    Small,
    Medium,
    Large,
    ;

    companion object {
        /** Null or negative counts (no statistics) are Unknown. */
        fun of(rowCount: Long?): TableSizeClass = when {
            rowCount == null || rowCount < 0 -> Unknown
            rowCount < 10_000L -> Small
            rowCount < 100_000L -> Medium
            else -> Large
        }
    }
}

/** How far a piece of evidence can be trusted: catalog statistics are Low, a real plan is High. */
@Serializable
enum class EvidenceConfidence {
    Low,
    High,
}

/** A column with its type, nullability and the join rules read from its type. */
@Serializable
data class ColumnInfo(
    val name: String,
    @SerialName("data_type") val dataType: String,
    val nullable: Boolean,
    val category: ColumnCategory,
    @SerialName("join_eligible") val joinEligible: Boolean,
)

/** Family of a column type; join columns must share one. */
@Serializable
enum class ColumnCategory {
    Integer,
    Decimal,
    Float,
    Text,
    Boolean,
    Temporal,
    Binary,
    Other,
}

/** An index; [keys] in key order, [columns] their column names. [isPartial] is null when unknown. */
@Serializable
data class IndexInfo(
    val name: String,
    val columns: List<String>,
    val keys: List<IndexKey> = emptyList(),
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("is_unique") val isUnique: Boolean = false,
    @SerialName("is_partial") val isPartial: Boolean? = null,
)

/** One key of an index: a column, or an expression when [expression] is set. */
@Serializable
data class IndexKey(
    val column: String?,
    val expression: Boolean = false,
    val direction: SortDirection? = null,
)

/** A declared foreign key; [columns] pair with [referencedColumns] by position. */
@Serializable
data class ForeignKeyInfo(
    val name: String,
    val columns: List<String>,
    @SerialName("referenced_schema") val referencedSchema: String,
    @SerialName("referenced_table") val referencedTable: String,
    @SerialName("referenced_columns") val referencedColumns: List<String>,
)

/** What an index can serve, as the adapter reads it from the catalog. */
@Serializable
data class IndexCapabilities(
    @SerialName("supports_range") val supportsRange: Boolean,
    @SerialName("supports_order") val supportsOrder: Boolean,
    val specialized: Boolean,
    val virtual: Boolean,
    val partial: Boolean,
    @SerialName("supports_equality") val supportsEquality: Boolean,
)

fun TableInfo.qualifiedName(): String = "$schema.$name"

/** Column names of the index keys; expression keys have none. */
fun IndexInfo.keyColumnNames(): List<String> = if (keys.isEmpty()) columns else keys.mapNotNull { it.column }

/** Db2's own schemas, left out of introspection: uppercase plain names. */
val DB2_SYSTEM_SCHEMAS: List<String> = listOf(
    "SYSIBM",
    "SYSIBMADM",
    "SYSIBMINTERNAL",
    "SYSIBMTS",
    "SYSCAT",
    "SYSFUN",
    "SYSPROC",
    "SYSPUBLIC",
    "SYSSTAT",
    "SYSTOOLS",
    "NULLID",
    "SQLJ",
)
