/*
 * Pairs a trip with its stop updates and an optional overall delay.
 */
package com.example.wakayamaportal.transit

data class GtfsRtTripUpdate(
    val trip: GtfsRtTrip,
    val stops: List<GtfsRtStopUpdate>,
    val delaySeconds: Int?,
)
