package com.example.wakayamaportal.transit

/** One route candidate of an official journey result. */
data class TransitRoutePreview(
    val departureMinutes: Int,
    val arrivalMinutes: Int,
    val durationMinutes: Int,
    val transferCount: Int,
    val steps: List<TransitRouteStep>,
    val confidence: String,
    val boardingDepartureMinutes: Int? = null,
    val boardingArrivalMinutes: Int? = null,
    val boardingFrom: String = "",
    val boardingTo: String = "",
    val boardingRouteName: String = "",
)
