/*
 * Marks a join candidate as coming from a foreign key or indexed columns.
 */
package com.zalvefen.schema

enum class JoinCandidateKind {
    ForeignKey,
    IndexedColumns
}
