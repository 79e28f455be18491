package com.zalvefen.explore

import kotlinx.serialization.Serializable

/** Binning granularity for a date/time dimension field. */
@Serializable
enum class DateGroupUnit { Year, Quarter, Month, IsoWeek, Day, }
