package com.zalvefen.adapter

import com.zalvefen.model.BindValue
import com.zalvefen.model.CompiledQuery
import com.zalvefen.model.Dialect
import com.zalvefen.model.QueryResult
import com.zalvefen.model.ResultCell
import com.zalvefen.model.ResultColumn
import com.zalvefen.model.TextValue
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Timestamp
import java.sql.Types

/** A text cell is cut at this many UTF-8 bytes. */
private const val CELL_BYTE_LIMIT = 1_048_576

/** Prepares [compiled] and binds its params in placeholder order. */
internal fun Connection.prepareStatement(compiled: CompiledQuery, dialect: Dialect): PreparedStatement {
    val ps = prepareStatement(compiled.sql)
    compiled.params.forEachIndexed { i, param ->
        val index = i + 1
        when (param) {
            is BindValue.Text -> ps.setString(index, param.value)
            is BindValue.Date -> ps.setDate(index, java.sql.Date.valueOf(param.value))
            is BindValue.DateTime -> ps.setTimestamp(index, Timestamp.valueOf(param.value))
            is BindValue.Int -> ps.setLong(index, param.value)
            is BindValue.Decimal -> ps.setBigDecimal(index, param.value)
            is BindValue.Float -> ps.setDouble(index, param.value)
            is BindValue.Bool -> ps.setBoolean(index, param.value)
        }
    }
    return ps
}

/** JDBC takes whole seconds: a part second rounds up, and no timeout (0) stays 0. */
internal fun jdbcQueryTimeoutSeconds(timeoutMs: Int): Int =
    if (timeoutMs <= 0) 0 else ((timeoutMs.toLong() + 999) / 1000).toInt()

/** Reads every row into typed cells and caps them at the result budget. */
internal fun decodeQueryResult(rs: ResultSet, sql: String, dialect: Dialect): QueryResult {
    val meta = rs.metaData
    val columns = (1..meta.columnCount).map { ResultColumn.of(meta.getColumnLabel(it), meta.getColumnTypeName(it)) }
    val rows = buildList {
        while (rs.next()) {
            add((1..meta.columnCount).map { decodeCell(rs, it, meta.getColumnType(it)) })
        }
    }
    return QueryResult.fromRows(columns, rows)
}

private fun decodeCell(rs: ResultSet, index: Int, type: Int): ResultCell {
    val cell = when (type) {
        Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> ResultCell.IntegerCell(rs.getLong(index))
        Types.REAL, Types.FLOAT, Types.DOUBLE -> ResultCell.FloatCell(rs.getDouble(index))
        Types.DECIMAL, Types.NUMERIC -> rs.getBigDecimal(index)?.let { ResultCell.DecimalCell(it.toPlainString()) }
        Types.BOOLEAN, Types.BIT -> ResultCell.BoolCell(rs.getBoolean(index))
        else -> rs.getString(index)?.let { ResultCell.TextCell(capText(it)) }
    }
    return if (cell == null || rs.wasNull()) ResultCell.Null else cell
}

/** Cuts text at [CELL_BYTE_LIMIT] UTF-8 bytes, on a whole character. */
private fun capText(text: String): TextValue {
    // Most text is short; only a string that could exceed the cap is measured.
    if (text.length * 3L <= CELL_BYTE_LIMIT || text.toByteArray(Charsets.UTF_8).size <= CELL_BYTE_LIMIT) {
        return TextValue(text, false)
    }
    val out = ByteBuffer.allocate(CELL_BYTE_LIMIT)
    val input = CharBuffer.wrap(text)
    Charsets.UTF_8.newEncoder().encode(input, out, true)
    return TextValue(text.substring(0, input.position()), true)
}
