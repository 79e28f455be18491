package com.zalvefen.model

import kotlinx.serialization.Serializable

/** Order of an ORDER BY term or of an index column. */
@Serializable
enum class SortDirection {
    Asc,
    Desc,
}
