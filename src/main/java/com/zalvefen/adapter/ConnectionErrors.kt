package com.zalvefen.adapter

import com.zalvefen.model.ConnectionDef
import java.sql.SQLException

/**
 * Turns a connection failure into a user-facing message and
 * classifies error messages as timeout or connectivity problems.
 * Auth failures are reported concisely (e.g. "Authentication failed for user <name>")
 * instead of the raw driver stack; connectivity failures keep an endpoint-oriented message, and any
 * other failure keeps the driver's own message, shortened.
 * Works off the SQLException chain + the full message chain, so it holds
 * regardless of how deep the wrapping goes.
 */

private val AUTH_SQL_ERROR_CODES = setOf(
    1045,
    18456,
    1017,
    1005,
)

private val AUTH_MESSAGE_FRAGMENTS = listOf(
    "password authentication failed",
    "access denied for user",
    "login failed for user",
    "authentication failed",
    "invalid authorization",
    "invalid username/password",
    "ora-01017",
    "ora-01005",
    "sql30082",
)

private val UNREACHABLE_MESSAGE_FRAGMENTS = listOf(
    "connection refused",
    "unknown host",
    "unknownhost",
    "no route to host",
    "connection timed out",
    "connect timed out",
    "communications link failure",
    "the connection attempt failed",
    "failed to connect",
    "network is unreachable",
    "host is down",
    "connection reset",
    "timed out after",
)

/**
 * This is a superset of the unreachable list, so every unreachable message also matches here.
 */
private val TIMEOUT_OR_CONNECTION_FRAGMENTS = UNREACHABLE_MESSAGE_FRAGMENTS + listOf(
    "timed out",
    "timeout",
    "i/o error",
    "an i/o error occurred",
    "broken pipe",
    "connection closed",
    "the last packet",
    "link failure",
    "connection aborted",
    "could not communicate",
)

private const val CONCISE_ERROR_MAX_CHARS = 220

fun formatConnectionFailure(error: Throwable, def: ConnectionDef): String {
    val chain = generateSequence(error) { it.cause }.toList()
    val allText = chain.mapNotNull { it.message }.joinToString("\n")
    val endpoint = "Could not connect to ${def.host}:${def.port}"
    // Only a network failure gets the endpoint message; any other keeps the driver's own cause.
    return if (isAuthenticationFailure(chain, allText)) {
        "Authentication failed for user ${def.username}"
    } else if (UNREACHABLE_MESSAGE_FRAGMENTS.any { it in allText.lowercase() }) {
        endpoint
    } else {
        conciseErrorMessage(allText, endpoint)
    }
}

private fun isAuthenticationFailure(chain: List<Throwable>, allText: String): Boolean {
    // SQLSTATE class 28 means invalid authorization, and any exception in the chain counts,
    // however deeply wrapped.
    if (chain.any { t ->
            t is SQLException && (
                (t.sqlState?.uppercase()?.startsWith("28") == true) ||
                    (t.errorCode in AUTH_SQL_ERROR_CODES)
                )
        }) return true
    val lower = allText.lowercase()
    return AUTH_MESSAGE_FRAGMENTS.any { it in lower }
}

/** True when the message points to a timeout or an endpoint/TCP connectivity problem. */
fun isTimeoutOrConnectionFailure(message: String): Boolean {
    val lower = message.lowercase()
    return TIMEOUT_OR_CONNECTION_FRAGMENTS.any { it in lower }
}

/** Shortens a driver error to its first non-blank line, or first sentence, capped at [CONCISE_ERROR_MAX_CHARS] characters. */
fun conciseErrorMessage(message: String, fallback: String = "Query failed"): String {
    // An empty or whitespace-only message yields the fallback.
    val first = message.lineSequence().map { it.trim() }.firstNotNullOfOrNull { it.ifEmpty { null } } ?: return fallback
    val sentenceEnd = first.indexOf(". ")
    val short = when {
        // A ". " before index 12 is ignored so the result is never a stub; e.g. "Error 42. Table
        // missing" keeps the whole line.
        sentenceEnd in 12 until CONCISE_ERROR_MAX_CHARS -> first.substring(0, sentenceEnd + 1)
        else -> first
    }
    if (short.length <= CONCISE_ERROR_MAX_CHARS) return short
    val cut = short.take(CONCISE_ERROR_MAX_CHARS)
    val lastSpace = cut.lastIndexOf(' ')
    // Break at the last space only if it is at index 40 or later, else hard-cut at 220; the
    // ellipsis makes the result up to 221 characters.
    return (if (lastSpace >= 40) cut.substring(0, lastSpace) else cut).trimEnd() + "…"
}
