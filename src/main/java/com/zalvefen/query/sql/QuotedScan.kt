package com.zalvefen.query.sql

/** Result of scanning a quoted literal: the end offset and the value, if any. */
internal class QuotedScan(val end: Int, val value: String?)
