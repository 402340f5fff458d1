/*
 * Describes one route search: stations, target time, direction, walking allowances and paging
 * options.
 */
package com.example.wakayamaportal.transit

/**
 * Equality covers every field, so any differing value gets its own cache entry in the repository.
 */
data class AndroidRoutePlanQuery(
    val dateKey: String,
    val homeStation: String,
    val homeStationEndpoint: String = "",
    val boardingNankaiStation: String = "",
    val viaStations: String = "",
    val destinationStation: String = "和歌山大学前",
    val targetMinute: Int,
    val outbound: Boolean,
    val transferWalkMinutes: Int = 8,
    val campusWalkMinutes: Int = 20,
    val returnWalkMinutes: Int = 25,
    val routePreference: String = "",
    val searchDeadlineMinute: Int? = null,
    val latestDepartureMinute: Int? = null,
    val earlierStepCount: Int = 0
)
