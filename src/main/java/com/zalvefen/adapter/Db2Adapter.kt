package com.zalvefen.adapter

/**
 * Eight placeholders, bound positionally in this column order.
 */
private const val LUW_KEY_PREDICATE = "EXPLAIN_REQUESTER = ? AND EXPLAIN_TIME = ? AND SOURCE_NAME = ? AND SOURCE_SCHEMA = ? AND SOURCE_VERSION = ? AND EXPLAIN_LEVEL = ? AND STMTNO = ? AND SECTNO = ?"
