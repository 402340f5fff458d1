/*
 * One vehicle report for a trip; position, stop sequence and timestamp may be null.
 */
package com.example.wakayamaportal.transit

data class GtfsRtVehicle(
    val trip: GtfsRtTrip,
    val latitude: Double?,
    val longitude: Double?,
    val currentStopSequence: Int?,
    val stopId: String,
    val timestampSeconds: Long?,
)
