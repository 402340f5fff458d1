/*
 * Holds one user's transit settings as an immutable value: stations, access mode, per-leg walking
 * minutes, the to-campus and from-campus services, and optional live walking estimates.
 */
package com.example.wakayamaportal.hub

/**
 * Only enabled, homeStation, toCampus, fromCampus and the four walking-minute fields lack
 * defaults, so every construction must pass them; the live fields stay null unless set.
 */
data class TransitUserSettings(
    val enabled: Boolean,
    val homeStation: String,
    val viaStations: String = "",
    val boardingNankaiStation: String = "",
    val destinationStationName: String = "和歌山大学前",
    val destinationFixed: Boolean = true,
    val accessMode: String = "nankai_direct",
    val manualAccessTimes: List<ManualAccessTime> = emptyList(),
    val unsupportedHomeStation: Boolean = false,
    val routePreference: String = "",
    val dataSource: String = "",
    val dataVerified: Boolean = false,
    val toCampus: TransitService,
    val fromCampus: TransitService,
    val homeStationWalkMinutes: Int,
    val transferWalkMinutes: Int,
    val campusWalkMinutes: Int,
    val returnWalkMinutes: Int,
    val safetyBufferMinutes: Int = 8,
    val liveCampusWalkMinutes: Int? = null,
    val liveReturnWalkMinutes: Int? = null,
    val liveWalkHint: String? = null,
    val homeStationEndpoint: String = ""
)
