/*
 * Mutable per-station timeline entry with optional arrival and departure minutes, outgoing leg and
 * transfer flag.
 */
package com.example.wakayamaportal.hub

data class MutableTimelineNode(
    var station: String,
    var arrivalMinutes: Int? = null,
    var departureMinutes: Int? = null,
    var outgoingLeg: TransitTimelineLeg? = null,
    var arrivedByTransfer: Boolean = false
)
