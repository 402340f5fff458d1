package com.example.wakayamaportal.hub

/**
 * 交通路線のタイムライン1駅分。
 */
data class TransitTimelineNode(
    val station: String,
    val arrivalMinutes: Int? = null,
    val departureMinutes: Int? = null,
    val transferMinutes: Int? = null,
    val outgoingLeg: TransitTimelineLeg? = null
)
