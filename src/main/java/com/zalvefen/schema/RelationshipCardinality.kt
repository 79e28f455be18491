package com.zalvefen.schema

/** How many target rows one source row of a foreign key meets; Unknown when the indexes can't tell. */
enum class RelationshipCardinality {
    Unknown,
    OneToOne,
    ManyToOne,
}

/** Whether a source row must have a target: Optional when a key column is nullable. */
enum class RelationshipOptionality {
    Unknown,
    Optional,
    Required,
}
