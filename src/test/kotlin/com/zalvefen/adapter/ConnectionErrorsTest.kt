/*
 * Checks three error helpers by their outputs alone. formatConnectionFailure turns an exception
 * and a ConnectionDef into a user message, isTimeoutOrConnectionFailure sorts message text, and
 * conciseErrorMessage trims a driver message to one short line. Each test passes in built
 * exceptions or strings, so no database is involved.
 */
package com.zalvefen.adapter

import com.zalvefen.model.ConnectionDef
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.IOException
import java.sql.SQLException

class ConnectionErrorsTest {
    /**
     * The host, port and user given here appear word for word in the expected messages below.
     */
    private val def = ConnectionDef("c1", "db.local", 50000, "alice")

    @Test
    fun `connection failures read as auth, endpoint or the driver's own cause`() {
        // The SQLException with state 28000 is only the cause of the outer exception, so the auth
        // case has to be found through the cause chain.
        val wrapped = RuntimeException("pool failed", SQLException("denied", "28000"))
        assertEquals("Authentication failed for user alice", formatConnectionFailure(wrapped, def))
        assertEquals("Authentication failed for user alice", formatConnectionFailure(SQLException("SQL30082N Security processing failed"), def))
        assertEquals("Could not connect to db.local:50000", formatConnectionFailure(RuntimeException(IOException("Connection refused")), def))
        assertEquals("Database SHOPDB not found", formatConnectionFailure(SQLException("Database SHOPDB not found", "08004"), def))
    }

    @Test
    fun `timeouts and connectivity are told from other errors`() {
        assertEquals(
            listOf(true, true, false),
            listOf("Read timed out", "An I/O error occurred while sending", "Table FOO not found").map(::isTimeoutOrConnectionFailure),
        )
    }

    @Test
    fun `concise messages keep the first sentence and cap the length`() {
        assertEquals("Table APP.FOO not found.", conciseErrorMessage("\n  Table APP.FOO not found. SQLCODE=-204\nstack"))
        assertEquals("Error 42. Table missing", conciseErrorMessage("Error 42. Table missing"))
        // Whitespace alone yields no sentence, so the fixed fallback text is returned.
        assertEquals("Query failed", conciseErrorMessage(" \n "))
        val long = conciseErrorMessage("word ".repeat(100))
        // A hundred repeated words must come back within 221 characters, ending on a whole word
        // followed by an ellipsis.
        assertEquals(true, long.length <= 221 && long.endsWith("word…"))
    }
}
