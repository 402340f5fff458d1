package com.example.wakayamaportal.hub

/**
 * What the More tab's commute form hands over on save. Minutes left empty in the form are null and
 * fall back to the defaults of TransitSettingsSaveRequest. The "return" switch has no stored
 * setting of its own: turning off both directions disables the commute settings.
 */
data class TransitCommuteSettings(
    val commuteEnabled: Boolean,
    val returnEnabled: Boolean,
    val homeStationName: String,
    val homeStationEndpoint: String = "",
    val homeStationDetail: String = "",
    val destination: String = TransitDestinationStationName,
    val nankaiInterchange: String = "",
    val routeNote: String = "",
    val routePreference: String = "",
    val homeToStationMinutes: Int? = null,
    val transferMarginMinutes: Int? = null,
    val stationToCampusMinutes: Int? = null,
    val campusToStationMinutes: Int? = null,
) {
    val disabled: Boolean get() = !commuteEnabled && !returnEnabled

    fun toSaveRequest(): TransitSettingsSaveRequest {
        val defaults = TransitSettingsSaveRequest(homeStation = homeStationName)
        return defaults.copy(
            homeStationEndpoint = homeStationEndpoint,
            viaStations = routeNote,
            boardingNankaiStation = nankaiInterchange,
            destinationStationName = destination,
            routePreference = routePreference,
            homeStationWalkMinutes = homeToStationMinutes ?: defaults.homeStationWalkMinutes,
            transferWalkMinutes = transferMarginMinutes ?: defaults.transferWalkMinutes,
            campusWalkMinutes = stationToCampusMinutes ?: defaults.campusWalkMinutes,
            returnWalkMinutes = campusToStationMinutes ?: defaults.returnWalkMinutes,
        )
    }
}
