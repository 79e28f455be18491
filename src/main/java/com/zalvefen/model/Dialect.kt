package com.zalvefen.model

import kotlinx.serialization.Serializable

/** SQL dialect a query is rendered in and a connection speaks. */
@Serializable
enum class Dialect {
    Postgres,
    Db2,
}
