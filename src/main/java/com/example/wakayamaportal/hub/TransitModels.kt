/*
 * Shared string keys, identifier values and default minute figures for the transit hub, plus two
 * helpers. isHolidayService decides which timetable applies to a calendar day, and toDayMinute
 * turns "HH:mm" text into minutes since midnight. TransitService.nextDepartures uses both: the
 * first to pick the weekday or holiday list, the second to place each departure against the
 * current time.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.transit.JapanServiceCalendar
import java.util.Calendar
import java.util.Locale

/**
 * Changing any of these key strings means values written under the old string are no longer found
 * by code that reads the new one.
 */
const val TransitPrefsName = "wakayama_transit_settings"
const val KeyTransitConfigured = "configured"
const val KeyTransitHomeStation = "home_station"
const val KeyTransitDestinationStation = "destination_station"
const val KeyTransitDestinationFixed = "destination_fixed"
const val KeyTransitAccessMode = "access_mode"
const val KeyTransitBoardingNankaiStation = "boarding_nankai_station"
const val KeyTransitViaStations = "via_stations"
const val KeyTransitRoutePreference = "route_preference"
const val KeyTransitDataSource = "data_source"
const val KeyTransitDataVerified = "data_verified"
const val KeyTransitHomeStationEndpoint = "home_station_endpoint"
const val KeyTransitCampusWalk = "campus_walk_minutes"
const val KeyTransitHomeStationWalk = "home_station_walk_minutes"
const val KeyTransitTransferWalk = "transfer_walk_minutes"
const val KeyTransitReturnWalk = "return_walk_minutes"
const val KeyTransitManualAccessTimes = "manual_access_times"
const val KeyTransitFromCampus = "from_campus_schedule"
const val KeyTransitToCampus = "to_campus_schedule"
const val KeyTransitFromCampusHoliday = "from_campus_schedule_holiday"
const val KeyTransitToCampusHoliday = "to_campus_schedule_holiday"
const val KeyTransitDisabled = "disabled"
const val KeyTransitUnsupportedHomeStation = "unsupported_home_station"

const val TransitOfficialSourceName = "南海電鉄公式時刻表"
const val TransitAccessModeNankaiDirect = "nankai_direct"
const val TransitAccessModeManualConnectionTimes = "manual_connection_times"
const val TransitDestinationStationName = "和歌山大学前"

const val CampusWalkMinutes = 20
const val HomeStationWalkMinutes = 10
const val CampusBusRideMinutes = 4
const val TransferWalkMinutes = 8
const val CampusReturnWalkMinutes = 25
const val SafetyBufferMinutes = 8
const val WalkingMetersPerMinute = 78.0
const val WakayamaUniversityMaeLatitude = 34.2719
const val WakayamaUniversityMaeLongitude = 135.1484
const val TransitLogTag = "PelbeNixTransit"

/**
 * Builds a yyyyMMdd string in the calendar's own time zone (MONTH is zero-based, hence the + 1),
 * and treats any day the service calendar does not call a weekday as holiday service.
 */
fun Calendar.isHolidayService(): Boolean =
    !JapanServiceCalendar.isWeekday(
        String.format(
            Locale.ROOT,
            "%04d%02d%02d",
            get(Calendar.YEAR),
            get(Calendar.MONTH) + 1,
            get(Calendar.DAY_OF_MONTH),
        ),
    )

/**
 * Returns null unless the text has exactly one colon with integers on both sides; "07:45" gives 7
 * * 60 + 45 = 465.
 */
fun String.toDayMinute(): Int? {
    val parts = split(":")
    if (parts.size != 2) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    return hour * 60 + minute
}
