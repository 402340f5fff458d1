/*
 * One timetable entry; nextDepartures skips it unless departureText parses as "HH:mm".
 */
package com.example.wakayamaportal.hub

data class TransitRoute(
    val departureText: String,
    val arrivalText: String,
    val routeText: String = "",
)
