package com.zalvefen.adapter

/** One row of a DB2 z/OS access plan. */
data class Db2ZosPlanRow(
    val queryNo: Int,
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
    val sortUnique: Boolean = false,
    val sortJoin: Boolean = false,
    val sortOrderBy: Boolean = false,
    val sortGroupBy: Boolean = false,
)
