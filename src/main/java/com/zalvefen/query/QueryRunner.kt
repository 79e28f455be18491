/*
 * Abstracts running a compiled query and fetching its explain plan.
 */
package com.zalvefen.query

import com.zalvefen.model.CompiledQuery
import com.zalvefen.model.ExplainResult
import com.zalvefen.model.Outcome
import com.zalvefen.model.QueryResult

internal interface QueryRunner {
  /**
   * Suspends, so it needs a coroutine; the result comes wrapped in Outcome.
   */
  suspend fun executeQuery(compiled: CompiledQuery, timeoutMs: Int): Outcome<QueryResult>
  /**
   * Returns ExplainResult directly, not wrapped in Outcome.
   */
  suspend fun explain(compiled: CompiledQuery, timeoutMs: Int): ExplainResult
}
