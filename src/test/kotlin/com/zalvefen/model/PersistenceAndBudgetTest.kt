/*
 * Checks that saved queries and connection definitions round-trip through ZalveFenJson.store, and
 * how ZalveFenJson.lenient reads odd query timeout values. It also covers the byte budget and cell
 * warnings of QueryResult.fromRows, and literal parsing in BindValue.fromLiteral. Each round trip
 * must decode to an object equal to the one encoded.
 */
package com.zalvefen.model

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PersistenceAndBudgetTest {
    @Test
    fun `a saved query and a connection round-trip through the store`() {
        val filter = FilterSpec("o", "status", FilterOp.In, FilterValue.ListValue(listOf(FilterLiteral(LiteralKind.Text, "new"))))
        val saved = SavedQuery(
            "q1", "Open orders", "c1",
            QuerySpec(
                tables = listOf(TableRef("app", "orders", "o")),
                filters = FilterGroup(listOf(FilterNode.Leaf(filter)), GroupConnector.Or),
                sorts = listOf(SortSpec("o", "id", SortDirection.Desc)),
                limit = 50,
            ),
            "2026-12-16T10:00:00Z",
        )
        val json = ZalveFenJson.store.encodeToString(saved)
        // The stored JSON uses snake_case keys and writes a space after each colon.
        assertTrue("\"connection_id\": \"c1\"" in json && "\"table_alias\": \"o\"" in json, json)
        assertEquals(saved, ZalveFenJson.store.decodeFromString<SavedQuery>(json))

        val def = ConnectionDef("c1", "db.local", 50000, "alice", TransportSecurity(TransportSecurityMode.Disabled), 30)
        assertEquals(def, ZalveFenJson.store.decodeFromString<ConnectionDef>(ZalveFenJson.store.encodeToString(def)))
    }

    @Test
    fun `a stored query timeout falls back to 10 or is clamped`() {
        fun timeout(value: String?) = ZalveFenJson.lenient.decodeFromString<ConnectionDef>(
            """{"id":"c","host":"h","port":1,"username":"u"${value?.let { ",\"query_timeout_seconds\":$it" }.orEmpty()}}""",
        ).queryTimeoutSeconds
        // Traced: a missing value, a quoted string, null and the fraction 5.5 all fall back to 10,
        // while 5.0 reads as 5. 3000000000 exceeds Int and is clamped to Int.MAX_VALUE, and -3
        // passes through unchanged.
        assertEquals(listOf(10, 10, 10, 10, 5, Int.MAX_VALUE, -3), listOf(null, "\"30\"", "null", "5.5", "5.0", "3000000000", "-3").map(::timeout))
        // The store format ignores the unknown key extra, and when transport security is left out
        // the mode defaults to VerifyIdentity.
        val def = ZalveFenJson.store.decodeFromString<ConnectionDef>("""{"id":"c","host":"h","port":1,"username":"u","extra":1}""")
        assertEquals(TransportSecurityMode.VerifyIdentity, def.transportSecurity.mode)
    }

    @Test
    fun `fromRows keeps rows up to the 10 MiB budget and stops at the first that does not fit`() {
        // Each row holds about 1,000,000 one-byte characters, so ten fit in the 10 MiB budget of
        // 10,485,760 bytes and an eleventh would exceed it.
        val big = listOf<ResultCell>(ResultCell.TextCell(TextValue("x".repeat(1_000_000), truncated = false)))
        val cut = listOf<ResultCell>(ResultCell.TextCell(TextValue("y", truncated = true)))
        // Rows in order: ten big rows that fit, an eleventh big row that is rejected, then the
        // small truncated row.
        val result = QueryResult.fromRows(listOf(ResultColumn("c", "VARCHAR")), List(10) { big } + listOf(big, cut))
        assertEquals(10, result.rowCount)
        assertTrue(result.truncated)
        // The small row after the rejected one is never offered, so no cell warning either.
        assertEquals(listOf(byteBudgetTruncationWarning()), result.warnings)

        // Within the budget, a truncated cell gives only the per-cell warning and the result is
        // not marked truncated.
        val small = QueryResult.fromRows(emptyList(), listOf(cut, listOf(ResultCell.Null, ResultCell.IntegerCell(1))))
        assertEquals(listOf("One or more cells exceeded 1048576 bytes and were truncated"), small.warnings)
        assertEquals(false, small.truncated)
    }

    @Test
    fun `bind values parse literal text by kind`() {
        // Int trims surrounding blanks, Bool reads "no" as false, and DateTime accepts a space
        // between date and time.
        assertEquals(
            listOf(BindValue.Int(7), BindValue.Bool(false), BindValue.DateTime(java.time.LocalDateTime.of(2026, 1, 2, 3, 4))),
            listOf(LiteralKind.Int to " 7", LiteralKind.Bool to "no", LiteralKind.DateTime to "2026-01-02 03:04").map {
                BindValue.fromLiteral(FilterLiteral(it.first, it.second)).getOrThrow()
            },
        )
        // A float literal of NaN is refused rather than bound.
        assertTrue(BindValue.fromLiteral(FilterLiteral(LiteralKind.Float, "NaN")).isFailure)
    }
}
