/*
 * Joins an optional rail leg to a bus trip; departure uses the rail start only when outbound, and
 * arrival uses the rail end only when inbound.
 */
package com.example.wakayamaportal.transit

data class BusConnection(
    val rail: TransitRoutePreview?,
    val bus: GtfsBusTrip,
    val outbound: Boolean,
    val station: String,
) {
    val departure get() = if (outbound && rail != null) rail.departureMinutes else bus.departureMinutes
    val arrival get() = if (!outbound && rail != null) rail.arrivalMinutes else bus.arrivalMinutes
}
