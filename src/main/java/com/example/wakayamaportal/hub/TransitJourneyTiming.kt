/*
 * Pairs a campus-side time and a station-side time with a direction flag.
 */
package com.example.wakayamaportal.hub

import java.time.LocalDateTime

data class TransitJourneyTiming(
    val campusTime: LocalDateTime,
    val stationTime: LocalDateTime,
    val outbound: Boolean,
)
