/*
 * Holds one stop's update; each delay is null when it is absent.
 */
package com.example.wakayamaportal.transit

data class GtfsRtStopUpdate(
    val stopSequence: Int?,
    val stopId: String,
    val arrivalDelaySeconds: Int?,
    val departureDelaySeconds: Int?,
)
