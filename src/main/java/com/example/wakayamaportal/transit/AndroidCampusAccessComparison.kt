/*
 * Records one access mode's minutes; station arrival is required, while departure, campus arrival
 * and class margin may be null.
 */
package com.example.wakayamaportal.transit

data class AndroidCampusAccessComparison(
    val mode: AndroidCampusAccessMode,
    val stationArrivalMinutes: Int,
    val departureMinutes: Int?,
    val campusArrivalMinutes: Int?,
    val classMarginMinutes: Int?,
    val routeName: String = ""
)
