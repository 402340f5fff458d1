/*
 * Trip identifiers from the feed, each an empty string when absent.
 */
package com.example.wakayamaportal.transit

data class GtfsRtTrip(
    val tripId: String,
    val startDate: String,
    val routeId: String,
)
