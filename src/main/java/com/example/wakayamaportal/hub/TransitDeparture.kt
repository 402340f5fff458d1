/*
 * One display-ready departure row built by TransitService.nextDepartures.
 */
package com.example.wakayamaportal.hub

data class TransitDeparture(
    val label: String,
    val departureText: String,
    val arrivalText: String,
    val routeText: String,
    val remainingLabel: String,
)
