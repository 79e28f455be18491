/*
 * Enumerates the four constant outcomes a predicate analysis can record.
 */
package com.zalvefen.query

enum class PredicateConstant { True, False, Unknown, Empty }
