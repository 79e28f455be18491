/*
 * Holds the version number of the query risk scoring.
 */
package com.zalvefen.query

internal const val QUERY_RISK_SCORE_VERSION = 3
