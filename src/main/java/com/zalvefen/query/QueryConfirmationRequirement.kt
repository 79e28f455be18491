package com.zalvefen.query

/** What the user must confirm before a query whose plan was unavailable runs. */
data class QueryConfirmationRequirement(
    val message: String,
)
