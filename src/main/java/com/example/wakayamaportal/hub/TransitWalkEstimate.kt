/*
 * Holds walking-minute estimates, and its hint formats only the campus and station minutes into
 * Japanese text, ignoring the live values.
 */
package com.example.wakayamaportal.hub

data class TransitWalkEstimate(
    val campusMinutes: Int,
    val stationMinutes: Int,
    val liveCampusWalkMinutes: Int?,
    val liveReturnWalkMinutes: Int?
) {
    val hint: String
        get() = "大学まで${campusMinutes}分 / 駅まで${stationMinutes}分"
}
