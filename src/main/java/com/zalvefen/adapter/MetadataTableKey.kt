package com.zalvefen.adapter

/**
 * Schema and name of a catalog table, as metadata rows refer to it.
 */
data class MetadataTableKey(
    val schema: String,
    val table: String,
)
