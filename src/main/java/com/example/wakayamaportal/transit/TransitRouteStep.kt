/*
 * Holds one leg of a transit route, with nullable departure and arrival minutes.
 */
package com.example.wakayamaportal.transit

data class TransitRouteStep(
    val mode: String,
    val routeName: String,
    val trainType: String = "",
    val headsign: String,
    val from: String,
    val to: String,
    val departureMinutes: Int?,
    val arrivalMinutes: Int?
)
