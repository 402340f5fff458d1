/*
 * Reads and writes the commute settings kept in one private preferences file, turning stored
 * strings into a TransitUserSettings with defaults and fallbacks. saveTransitTimetable writes the
 * keys that loadTransitSettings reads, then clears cached route plans and bumps
 * TransitSettingsRevision so observers reload. Schedule and manual-connection text is parsed line
 * by line into routes, and manual connection times round-trip through a JSON array. A separate
 * path turns the last known location into walk minutes, which withLiveWalkEstimate layers onto
 * loaded settings.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.location.Location
import com.example.wakayamaportal.R
import com.example.wakayamaportal.transit.AndroidRoutePlanRepository
import com.example.wakayamaportal.transit.NankaiStationMaster
import com.example.wakayamaportal.transit.filterInterchangeFromVia
import com.example.wakayamaportal.transit.resolveNankaiMainLineAlias
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun loadTransitSettings(context: Context): TransitUserSettings {
    val isSharedBuild = context.resources.getBoolean(R.bool.is_shared_build)
    val prefs = context.getSharedPreferences("wakayama_transit_settings", Context.MODE_PRIVATE)
    val saved = prefs.getBoolean("configured", false)
    val cleared = prefs.getBoolean("disabled", false)
    // The disabled flag is checked before the configured flag, so a cleared setup reads as turned
    // off even while configured is still true.
    if (cleared) {
        return TransitUserSettings(
            enabled = false,
            homeStation = if (isSharedBuild) "" else "堺",
            toCampus = SouthernDown,
            fromCampus = SouthernUp,
            homeStationWalkMinutes = 10,
            transferWalkMinutes = 8,
            campusWalkMinutes = 20,
            returnWalkMinutes = 25
        )
    }
    // Never-saved settings are enabled by default only outside the shared build, where a home
    // station is preset.
    if (!saved) {
        return TransitUserSettings(
            enabled = !isSharedBuild,
            homeStation = if (isSharedBuild) "" else "堺",
            toCampus = SouthernDown,
            fromCampus = SouthernUp,
            homeStationWalkMinutes = 10,
            transferWalkMinutes = 8,
            campusWalkMinutes = 20,
            returnWalkMinutes = 25
        )
    }
    val savedHome = prefs.getString("home_station", null).orEmpty().trim()
    val savedHomeEndpoint = prefs.getString("home_station_endpoint", null).orEmpty().trim()
    val homeStation = savedHome
    val viaRaw = prefs.getString("via_stations", null).orEmpty().trim()
    val savedNankaiStation = prefs.getString("boarding_nankai_station", null).orEmpty().trim()
    val nankaiHome = NankaiStationMaster.isNankaiSelection(savedHome, savedHomeEndpoint)
    // Boarding station priority: a home that is itself a line station wins with its canonical
    // name, then an explicitly saved boarding station resolved through aliases (blank if it
    // doesn't resolve), then the via text when it names a main-line station, otherwise blank.
    val boardingNankaiStation = when {
        nankaiHome -> canonicalNankaiStationName(savedHome)
        savedNankaiStation.isNotBlank() -> resolveNankaiMainLineAlias(savedNankaiStation).orEmpty()
        NankaiStationMaster.isMainLineStation(viaRaw) -> NankaiStationMaster.find(viaRaw)?.name.orEmpty()
        else -> ""
    }
    // When home is off the line but a boarding station exists, that interchange is filtered out of
    // the via text; when home is on the line and via names the boarding station itself, via is
    // dropped so it isn't listed twice.
    val viaTransitStations = when {
        !nankaiHome && boardingNankaiStation.isNotBlank() ->
            filterInterchangeFromVia(viaRaw, boardingNankaiStation)
        nankaiHome && NankaiStationMaster.find(viaRaw)?.name == boardingNankaiStation -> ""
        else -> viaRaw
    }
    val accessModeRaw = prefs.getString("access_mode", null).orEmpty().trim()
    // A missing or blank mode reads as nankai_direct, the value saveTransitTimetable writes when
    // no manual times are given.
    val accessMode = accessModeRaw.ifBlank { "nankai_direct" }
    val manualAccessTimesRaw = prefs.getString("manual_access_times", null).orEmpty()
    val manualAccessTimes = parseManualAccessTimesJson(manualAccessTimesRaw)
    val routePreference = prefs.getString("route_preference", null).orEmpty().trim()
    val dataSource = prefs.getString("data_source", null).orEmpty().trim()
    val dataVerified = prefs.getBoolean("data_verified", false)
    // A blank label becomes the build's placeholder; outside the shared build the shared
    // placeholder is also replaced by the fixed default station.
    var storedLabel = homeStation.trim()
    if (storedLabel.isBlank()) {
        storedLabel = if (isSharedBuild) "自宅最寄り" else "堺"
    } else if (!isSharedBuild && storedLabel == "自宅最寄り") {
        storedLabel = "堺"
    }
    val fromHomePairs = parseTransitScheduleLines(prefs.getString("to_campus_schedule", null) ?: "")
    val fromHomeHoliday = parseTransitScheduleLines(prefs.getString("to_campus_schedule_holiday", null) ?: "")
    val toHomePairs = parseTransitScheduleLines(prefs.getString("from_campus_schedule", null) ?: "")
    val toHomeHoliday = parseTransitScheduleLines(prefs.getString("from_campus_schedule_holiday", null) ?: "")
    // Outside the shared build an empty saved weekday timetable falls back to the built-in rows,
    // and holiday lists then fall back to whichever weekday list results, so with nothing saved
    // both day types use the built-in rows.
    val fromHomeWeekday = if (isSharedBuild) fromHomePairs else fromHomePairs.ifEmpty { SouthernDown.weekday }
    val toHomeWeekday = if (isSharedBuild) toHomePairs else toHomePairs.ifEmpty { SouthernUp.weekday }
    val fromHomeHolidayPairs = fromHomeHoliday.ifEmpty { fromHomeWeekday }
    val toHomeHolidayPairs = toHomeHoliday.ifEmpty { toHomeWeekday }
    // Labels follow the timetable source: built-in rows get the built-in label, saved rows get the
    // home station label.
    val toCampusLabel = if (!isSharedBuild && fromHomePairs.isEmpty()) {
        SouthernDown.label
    } else {
        storedLabel
    }
    val fromCampusLabel = if (!isSharedBuild && toHomePairs.isEmpty()) {
        SouthernUp.label
    } else {
        storedLabel
    }
    // Always enabled outside the shared build; inside it, a saved home station or both weekday
    // directions must be present.
    val configured = !isSharedBuild || savedHome.isNotBlank() || (
        fromHomeWeekday.isNotEmpty() && toHomeWeekday.isNotEmpty()
        )
    val destinationStation = prefs.getString("destination_station", null)
        .takeUnless { it.isNullOrBlank() }
        ?: "和歌山大学前"
    val destinationFixed = prefs.getBoolean("destination_fixed", true)
    // When the flag was never stored, support is computed from the resolved label, so a label
    // matching no station reads as unsupported.
    val unsupportedHomeStation = prefs.getBoolean("unsupported_home_station", !isSupportedNankaiStationName(storedLabel))
    return TransitUserSettings(
        enabled = configured,
        homeStation = storedLabel,
        viaStations = viaTransitStations,
        boardingNankaiStation = boardingNankaiStation,
        destinationStationName = destinationStation,
        destinationFixed = destinationFixed,
        accessMode = accessMode,
        manualAccessTimes = manualAccessTimes,
        unsupportedHomeStation = unsupportedHomeStation,
        routePreference = routePreference,
        dataSource = dataSource,
        dataVerified = dataVerified,
        toCampus = TransitService(fromHomeWeekday, fromHomeHolidayPairs, toCampusLabel),
        fromCampus = TransitService(toHomeWeekday, toHomeHolidayPairs, fromCampusLabel),
        homeStationWalkMinutes = prefs.getInt("home_station_walk_minutes", 10)
            .coerceIn(0, 90),
        transferWalkMinutes = prefs.getInt("transfer_walk_minutes", 8)
            .coerceIn(0, 90),
        campusWalkMinutes = prefs.getInt("campus_walk_minutes", 20)
            .coerceIn(1, 90),
        returnWalkMinutes = prefs.getInt("return_walk_minutes", 25)
            .coerceIn(1, 90),
        homeStationEndpoint = savedHomeEndpoint
    )
}

/**
 * Stores the endpoint alone, trimmed; unlike saveTransitTimetable it neither clears the route
 * cache nor bumps the revision, and loadTransitSettings uses it to decide whether home is a line
 * station.
 */
fun saveTransitHomeStationEndpoint(context: Context, endpoint: String) {
    context.getSharedPreferences("wakayama_transit_settings", Context.MODE_PRIVATE)
        .edit()
        .putString("home_station_endpoint", endpoint.trim())
        .apply()
}

/**
 * Writes a home↔campus timetable (e.g. an AI draft the user accepted) into the commute settings:
 * the four schedule texts, the boarding station, the access mode with its manual connection times,
 * the walk minutes and the data source. A draft that still needs checking is stored as unverified.
 */
fun saveTransitTimetable(context: Context, draft: TransitAiDraft, manualAccessTimes: List<ManualAccessTime> = emptyList()) {
    // Setting configured and clearing disabled makes the next load take the saved-settings path;
    // access mode becomes manual_connection_times only for a non-empty list.
    context.getSharedPreferences("wakayama_transit_settings", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("configured", true)
        .putBoolean("disabled", false)
        .putString("home_station", draft.homeStation.trim())
        .putString("boarding_nankai_station", draft.boardingNankaiStation.trim())
        .putString("to_campus_schedule", draft.toCampusSchedule)
        .putString("to_campus_schedule_holiday", draft.toCampusHolidaySchedule)
        .putString("from_campus_schedule", draft.fromCampusSchedule)
        .putString("from_campus_schedule_holiday", draft.fromCampusHolidaySchedule)
        .putString("access_mode", if (manualAccessTimes.isNotEmpty()) "manual_connection_times" else "nankai_direct")
        .putString("manual_access_times", manualAccessTimesToJson(manualAccessTimes))
        .putString("route_preference", draft.routePreference.trim())
        .putString("data_source", draft.dataSource)
        .putBoolean("data_verified", !draft.needsVerification)
        .putInt("campus_walk_minutes", draft.campusWalkMinutes.coerceIn(1, 90))
        .putInt("return_walk_minutes", draft.returnWalkMinutes.coerceIn(1, 90))
        .apply()
    // apply() updates the in-memory preferences at once, so clearing cached plans and bumping the
    // revision afterwards lets observers reload the new timetable.
    AndroidRoutePlanRepository.clearCache()
    TransitSettingsRevision.bump()
}

fun TransitUserSettings.withLiveWalkEstimate(estimate: TransitWalkEstimate?): TransitUserSettings {
    // A null estimate leaves settings unchanged; otherwise both live minutes are replaced, even by
    // null, and the hint survives only when at least one live minute exists.
    if (estimate == null) return this
    val hint = estimate.hint.takeIf {
        estimate.liveCampusWalkMinutes != null ||
            estimate.liveReturnWalkMinutes != null
    }
    return copy(
        liveCampusWalkMinutes = estimate.liveCampusWalkMinutes,
        liveReturnWalkMinutes = estimate.liveReturnWalkMinutes,
        liveWalkHint = hint
    )
}

fun currentTransitWalkEstimate(context: Context): TransitWalkEstimate? {
    // Returns null without permission or a last known fix; the first two values are always set,
    // while the third and fourth exist only when the other fixed point lies within 900 m and 1100
    // m respectively.
    if (!context.hasWeatherLocationPermission()) return null
    val location = context.bestLastKnownWeatherLocation() ?: return null
    val toCampusMeters = distanceMeters(location.latitude, location.longitude, 34.2655, 135.1516)
    val fromCampusMeters = distanceMeters(location.latitude, location.longitude, 34.2719, 135.1484)
    return TransitWalkEstimate(
        walkingMinutes(toCampusMeters),
        walkingMinutes(fromCampusMeters),
        walkingMinutes(toCampusMeters).takeIf { fromCampusMeters <= 900.0 },
        walkingMinutes(fromCampusMeters).takeIf { toCampusMeters <= 1100.0 }
    )
}

private fun distanceMeters(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
    val results = FloatArray(1)
    // distanceBetween writes the straight-line distance in meters into results[0].
    Location.distanceBetween(fromLat, fromLon, toLat, toLon, results)
    return results[0].toDouble()
}

private fun walkingMinutes(distanceMeters: Double): Int {
    val walkingSpeedMetersPerMinute = 78.0
    // Rounds up and clamps, e.g. 800 m / 78 = 10.26 gives 11 minutes, 0 m gives 1, and anything
    // over 7020 m gives 90.
    return Math.ceil(distanceMeters / walkingSpeedMetersPerMinute).toInt().coerceIn(1, 90)
}

/**
 * Each line with at least two times becomes a route from its first to its last time; other lines
 * are skipped. The trimmed line is kept as route text only with three or more times or an arrow or
 * slash, so '7:05 → 8:10' keeps its text and '7:05 8:10' keeps none.
 */
fun parseTransitScheduleLines(raw: String): List<TransitRoute> {
    val timeRegex = Regex("""(\d{1,2}:\d{2})""")
    return raw.lineSequence().mapNotNull { line ->
        val trimmed = line.trim()
        val times = timeRegex.findAll(line).map { it.value.padClockText() }.toList()
        if (times.size < 2) return@mapNotNull null
        val connector = trimmed.takeIf { times.size >= 3 || "→" in it || "->" in it || "/" in it }.orEmpty()
        TransitRoute(times.first(), times.last(), connector)
    }.toList()
}

/**
 * Blank route text falls back to departure and arrival joined by a space, which
 * parseTransitScheduleLines reads back as the same pair.
 */
fun formatTransitPairs(routes: List<TransitRoute>): String =
    routes.joinToString("\n") { route ->
        route.routeText.ifBlank { "${route.departureText} ${route.arrivalText}" }
    }

/**
 * Like the schedule parser but keeps only the first and last times, dropping middle times and any
 * text.
 */
fun parseManualAccessTimesText(raw: String): List<ManualAccessTime> {
    val timeRegex = Regex("""(\d{1,2}:\d{2})""")
    return raw.lineSequence().mapNotNull { line ->
        val times = timeRegex.findAll(line).map { it.value.padClockText() }.toList()
        if (times.size < 2) return@mapNotNull null
        ManualAccessTime(times.first(), times.last())
    }.toList()
}

/**
 * One line per entry with an arrow between the times, a form parseManualAccessTimesText reads
 * back.
 */
fun formatManualAccessTimes(times: List<ManualAccessTime>): String =
    times.joinToString("\n") { it.homeDepartureTime + " → " + it.nankaiBoardableTime }

private fun parseManualAccessTimesJson(text: String): List<ManualAccessTime> {
    if (text.isBlank()) return emptyList()
    // Accepts camelCase or snake_case keys, skips non-object entries and pairs failing
    // toDayMinute, and returns an empty list for blank text or any parse error.
    return runCatching {
        val array = JSONArray(text)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val home = item.optString("homeDepartureTime")
                    .ifBlank { item.optString("home_departure_time") }
                    .padClockText()
                val station = item.optString("nankaiBoardableTime")
                    .ifBlank { item.optString("nankai_boardable_time") }
                    .padClockText()
                if (home.toDayMinute() != null && station.toDayMinute() != null) {
                    add(ManualAccessTime(home, station))
                }
            }
        }
    }.getOrDefault(emptyList())
}

@Throws(JSONException::class)
fun manualAccessTimesToJson(times: List<ManualAccessTime>): String {
    val array = JSONArray()
    times.forEach { time ->
        array.put(
            JSONObject().apply {
                put("homeDepartureTime", time.homeDepartureTime)
                put("nankaiBoardableTime", time.nankaiBoardableTime)
            }
        )
    }
    return array.toString()
}

/**
 * Beyond the station master, the normalized input must equal the normalized name or an alias of a
 * suggestion whose note contains the line marker; blank input is unsupported.
 */
fun isSupportedNankaiStationName(value: String): Boolean {
    if (NankaiStationMaster.isNankaiStation(value)) return true
    val query = normalizeTransitStationQuery(value)
    if (query.isBlank()) return false
    return CommonTransitStations.any { suggestion ->
        "南海" in suggestion.note && (
            normalizeTransitStationQuery(suggestion.name) == query ||
                suggestion.aliases.any { normalizeTransitStationQuery(it) == query }
            )
    }
}

/**
 * Same matching as isSupportedNankaiStationName, but returns the suggestion's name, or the trimmed
 * input when nothing matches.
 */
fun canonicalNankaiStationName(value: String): String {
    if (NankaiStationMaster.isNankaiStation(value)) {
        return NankaiStationMaster.canonicalNankaiName(value)
    }
    val query = normalizeTransitStationQuery(value)
    return CommonTransitStations.firstOrNull { suggestion ->
        "南海" in suggestion.note && (
            normalizeTransitStationQuery(suggestion.name) == query ||
                suggestion.aliases.any { normalizeTransitStationQuery(it) == query }
            )
    }?.name ?: value.trim()
}

/**
 * Each pair becomes a route with the first string as departure and the second as arrival.
 */
fun List<Pair<String, String>>.toTransitRoutes(): List<TransitRoute> =
    map { (first, second) -> TransitRoute(first, second) }
