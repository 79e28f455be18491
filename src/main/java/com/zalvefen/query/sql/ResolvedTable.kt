/*
 * Pairs a table's TableInfo with the alias string it is given.
 */
package com.zalvefen.query.sql

import com.zalvefen.model.TableInfo

internal class ResolvedTable(val info: TableInfo, val alias: String)
