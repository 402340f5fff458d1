package com.example.wakayamaportal.transit

/** Parsed GTFS-Realtime feed: only the TripUpdate + VehiclePosition fields we use. */
data class GtfsRtFeed(
    val headerTimestampSeconds: Long?,
    val tripUpdates: List<GtfsRtTripUpdate>,
    val vehicles: List<GtfsRtVehicle>,
)
