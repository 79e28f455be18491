package com.zalvefen.adapter

/** Raw row of a Db2 LUW EXPLAIN operator tree. */
data class Db2LuwExplainRow(
    val operatorId: Int,
    val parentId: Int?,
    val operatorType: String,
    val objectSchema: String?,
    val objectName: String?,
    val objectType: String?,
    val predicateText: String = "",
    val estimatedRows: Long?,
    val totalCost: Double?,
)
