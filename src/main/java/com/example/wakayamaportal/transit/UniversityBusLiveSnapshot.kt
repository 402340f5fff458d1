/*
 * Holds the result of one load: the departures, the feed time in seconds, and any error text.
 */
package com.example.wakayamaportal.transit

data class UniversityBusLiveSnapshot(val departures: List<UniversityBusDeparture>, val feedTimestampSeconds: Long?, val liveError: String?)
