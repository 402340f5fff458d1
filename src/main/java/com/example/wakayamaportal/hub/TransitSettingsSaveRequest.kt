/*
 * Holds saved transit settings; every field but homeStation has a default, with empty strings, a
 * fixed destination name and walk times in minutes.
 */
package com.example.wakayamaportal.hub

data class TransitSettingsSaveRequest(
    val homeStation: String,
    val homeStationEndpoint: String = "",
    val viaStations: String = "",
    val boardingNankaiStation: String = "",
    val destinationStationName: String = "和歌山大学前",
    val routePreference: String = "",
    val homeStationWalkMinutes: Int = 10,
    val transferWalkMinutes: Int = 8,
    val campusWalkMinutes: Int = 20,
    val returnWalkMinutes: Int = 25,
)
