/*
 * Answers bus-trip queries between Wakayama University and nearby stations from a GTFS ZIP feed.
 * The first query reads the feed once, keeps only the needed CSV tables plus the stop_times rows
 * for the university and station stops, and caches that index. The shapes.txt bytes stay raw until
 * the first shape request parses them. Both public trip searches map names to normalized stop
 * names and delegate to findTrips. That method checks the date against the feed's range, picks the
 * services running that day, and scans stop times in trip and sequence order to pair a boarding
 * stop with a later destination stop.
 */
package com.example.wakayamaportal.transit

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.zip.ZipInputStream

class WakayamaBusGtfsService(
    /** GTFS Feed の ZIP バイト列を返す。 */
    private val feed: () -> ByteArray,
) {
    /**
     * Written once under the lock in index(); volatile so other threads see the finished index
     * without locking.
     */
    @Volatile
    private var cachedIndex: GtfsIndex? = null
    @Volatile
    private var cachedShapes: Map<String, List<Pair<Double, Double>>>? = null

    /** 指定日の和歌山大学発バスを出発順に検出する。 */
    fun findTripsFromUniversity(dateKey: String, earliestMinutes: Int): List<GtfsBusTrip> =
        findTrips(dateKey, earliestMinutes, setOf("和歌山大学")) { destination ->
            when (normalizeBusStopName(destination)) {
                "JR和歌山駅" -> "和歌山"
                "和歌山大学前駅", "和歌山大学前駅西口" -> "和歌山大学前"
                "和歌山駅" -> "和歌山"
                "南海和歌山市駅" -> "和歌山市"
                else -> null
            }
        }

    /** 指定駅発で指定日の和歌山大学行きバスを出発順に検出する。 */
    fun findTripsToUniversity(dateKey: String, originStation: String, earliestMinutes: Int): List<GtfsBusTrip> {
        // After normalization the trailing 駅 is dropped, so "和歌山駅" and "JR和歌山" reach the same set;
        // an unknown station returns no trips before the feed is ever loaded.
        val origins = when (normalizeBusStopName(originStation).removeSuffix("駅")) {
            "和歌山" -> setOf("JR和歌山駅", "和歌山駅")
            "JR和歌山" -> setOf("JR和歌山駅", "和歌山駅")
            "和歌山市" -> setOf("南海和歌山市駅")
            "和歌山大学前" -> setOf("和歌山大学前駅", "和歌山大学前駅西口")
            "南海和歌山市" -> setOf("南海和歌山市駅")
            else -> emptySet()
        }
        if (origins.isEmpty()) return emptyList()
        return findTrips(dateKey, earliestMinutes, origins) { destination ->
            "和歌山大学".takeIf { normalizeBusStopName(destination) == "和歌山大学" }
        }
    }

    private fun findTrips(
        dateKey: String,
        earliestMinutes: Int,
        originNames: Set<String>,
        destinationLabel: (String) -> String?,
    ): List<GtfsBusTrip> {
        // dateKey must be yyyyMMdd; other formats make parse throw.
        val date = LocalDate.parse(dateKey, DateTimeFormatter.BASIC_ISO_DATE)
        val index = index()
        val originIds = index.stopNames
            .filter { normalizeBusStopName(it.value) in originNames }
            .keys
        val destinationStops = index.stopNames.mapNotNull { (stopId, name) -> destinationLabel(name)?.let { stopId to it } }.toMap()
        // The feed's range comes from calendar start/end dates and calendar_dates dates; because
        // all are fixed-width yyyyMMdd, string comparison orders them like dates. With no dates at
        // all the check throws IllegalStateException.
        val gtfsDates = (index.calendar.flatMap { listOfNotNull(it["start_date"], it["end_date"]) } +
            index.calendarDates.mapNotNull { it["date"] })
        check(gtfsDates.isNotEmpty() && dateKey in gtfsDates.min()..gtfsDates.max()) { "指定日はバス時刻データの有効期間外です。公式サイトで確認してください。" }

        val activeServiceIds = activeServices(index, date)
        val activeTrips = index.trips.filter { it["service_id"] in activeServiceIds }.associateBy { it["trip_id"].orEmpty() }
        val candidateDeparture = mutableMapOf<String, Int>()
        val candidateDepartureSequence = mutableMapOf<String, Int>()
        val results = linkedMapOf<Pair<String, String>, GtfsBusTrip>()
        // stopTimes is sorted by trip_id then stop_sequence, so the first origin row at or after
        // earliestMinutes fixes a trip's departure, and only destination rows met later in that
        // trip can match. Example: origin at 08:10 (490) and JR和歌山駅 at 08:40 (520) give one trip
        // to "和歌山", departing 490 and arriving 520.
        for (row in index.stopTimes) {
            val tripId = row["trip_id"].orEmpty()
            val trip = activeTrips[tripId] ?: continue
            val stopId = row["stop_id"].orEmpty()
            if (stopId in originIds) {
                val departure = parseGtfsTime(row["departure_time"].orEmpty()) ?: continue
                if (departure >= earliestMinutes && tripId !in candidateDeparture) {
                    candidateDeparture[tripId] = departure
                    candidateDepartureSequence[tripId] = row["stop_sequence"]?.toIntOrNull() ?: -1
                }
            }
            val departure = candidateDeparture[tripId] ?: continue
            val destination = destinationStops[stopId] ?: continue
            val arrival = parseGtfsTime(row["arrival_time"].orEmpty()) ?: continue
            // Only the first reached stop per trip and destination label is kept, so a trip
            // passing both 和歌山大学前駅 and its 西口 reports the earlier one.
            if (arrival < departure || tripId to destination in results) continue
            results[tripId to destination] = GtfsBusTrip(
                departureMinutes = departure,
                arrivalMinutes = arrival,
                destinationStation = destination,
                routeName = index.routeNames[trip["route_id"]]?.takeIf { it.isNotBlank() } ?: "和歌山バス",
                tripId = tripId,
                originStopSequence = candidateDepartureSequence[tripId] ?: -1,
                shapeId = trip["shape_id"].orEmpty(),
            )
        }
        // The sort is stable, so equal departures keep scan order; at most 500 trips are returned.
        return results.values.sortedBy { it.departureMinutes }.take(500)
    }

    /**
     * Looks up the full stop table, not just the kept stops; blank names become null. Builds the
     * index on first use.
     */
    fun stopName(stopId: String): String? = index().stopNames[stopId]?.trim()?.ifEmpty { null }

    /** shape_id で地図用の座標列 (経度, 緯度) を返す。 */
    fun shape(shapeId: String): List<Pair<Double, Double>>? = shapes()[shapeId]

    /**
     * Parsed once per instance from the bytes held in the index; a feed without shapes.txt caches
     * an empty map.
     */
    private fun shapes(): Map<String, List<Pair<Double, Double>>> =
        cachedShapes ?: synchronized(this) {
            cachedShapes ?: parseShapes(index().shapeBytes).also { cachedShapes = it }
        }

    private fun activeServices(index: GtfsIndex, date: LocalDate): Set<String> {
        val day = date.format(DateTimeFormatter.BASIC_ISO_DATE)
        val weekday = when (date.dayOfWeek) {
            DayOfWeek.MONDAY -> "monday"
            DayOfWeek.TUESDAY -> "tuesday"
            DayOfWeek.WEDNESDAY -> "wednesday"
            DayOfWeek.THURSDAY -> "thursday"
            DayOfWeek.FRIDAY -> "friday"
            DayOfWeek.SATURDAY -> "saturday"
            DayOfWeek.SUNDAY -> "sunday"
        }
        // A calendar row applies when the day lies in its start/end range (string comparison on
        // yyyyMMdd) and its weekday column is "1".
        val active = index.calendar.filter { day in it["start_date"].orEmpty()..it["end_date"].orEmpty() && it[weekday] == "1" }
            .mapTo(mutableSetOf()) { it["service_id"].orEmpty() }
        // calendar_dates rows for that exact day then override: type 1 adds a service, type 2
        // removes it, and other values are ignored.
        index.calendarDates.filter { it["date"] == day }.forEach {
            when (it["exception_type"]) {
                "1" -> active += it["service_id"].orEmpty()
                "2" -> active -= it["service_id"].orEmpty()
            }
        }
        return active
    }

    private data class GtfsIndex(
        val stopNames: Map<String, String>,
        val calendar: List<Map<String, String>>,
        val calendarDates: List<Map<String, String>>,
        val trips: List<Map<String, String>>,
        val routeNames: Map<String, String>,
        val stopTimes: List<Map<String, String>>,
        val shapeBytes: ByteArray? = null,
    )

    /**
     * Double-checked locking: the feed is fetched and parsed once. If buildIndex throws, nothing
     * is cached and the next call retries.
     */
    private fun index(): GtfsIndex = cachedIndex ?: synchronized(this) {
        cachedIndex ?: buildIndex().also { cachedIndex = it }
    }

    private fun buildIndex(): GtfsIndex {
        val files = mutableMapOf<String, ByteArray>()
        var totalBytes = 0
        ZipInputStream(feed().inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Entries match by base name, so files inside a folder in the ZIP are accepted; a
                // later entry with the same base name replaces an earlier one.
                if (!entry.isDirectory && entry.name.substringAfterLast('/') in setOf(
                        "stops.txt", "calendar.txt", "calendar_dates.txt", "trips.txt", "routes.txt", "stop_times.txt", "shapes.txt")
                ) {
                    val bytes = zip.readGtfsBytes(limit = 80_000_000)
                    totalBytes += bytes.size
                    // The running total across kept files is capped at 100,000,000 bytes;
                    // exceeding it aborts the build.
                    if (totalBytes > 100_000_000) error("バス時刻データが大きすぎます。")
                    files[entry.name.substringAfterLast('/')] = bytes
                }
            }
        }
        // getValue throws if stops, trips, routes or stop_times is missing; the calendar files are
        // optional and become empty tables.
        val stops = csv(files.getValue("stops.txt")).associate { it["stop_id"].orEmpty() to it["stop_name"].orEmpty() }
        // stop_times.txt は大学・駅の停留所に関わる行だけを保持する
        val stopIds = stops.filterValues {
            normalizeBusStopName(it) in setOf("和歌山大学", "和歌山大学前駅", "和歌山大学前駅西口", "南海和歌山市駅", "JR和歌山駅", "和歌山駅")
        }.keys
        val trips = csv(files.getValue("trips.txt")).toList()
        val routes = csv(files.getValue("routes.txt")).associate { it["route_id"].orEmpty() to it["route_long_name"].orEmpty() }
        // A non-numeric stop_sequence sorts as 0. This ordering is what findTrips relies on to see
        // each trip's stops in travel order.
        val stopTimes = csv(files.getValue("stop_times.txt")) { it["stop_id"] in stopIds }
            .sortedWith(compareBy({ it["trip_id"] }, { it["stop_sequence"]?.toIntOrNull() ?: 0 }))
            .toList()
        return GtfsIndex(
            stopNames = stops,
            calendar = csv(files["calendar.txt"] ?: ByteArray(0)).toList(),
            calendarDates = csv(files["calendar_dates.txt"] ?: ByteArray(0)).toList(),
            trips = trips,
            routeNames = routes, stopTimes = stopTimes,
            shapeBytes = files["shapes.txt"],
        )
    }

    /** 駅名の表記ゆれ (全角英数・空白) を吸収する。 */
    private fun normalizeBusStopName(value: String): String = buildString {
        for (c in value.trim()) {
            if (c == ' ' || c == '　') continue
            // Full-width digits and letters map to ASCII by offset, and ASCII and full-width
            // spaces are removed, so "ＪＲ 和歌山駅" becomes "JR和歌山駅".
            append(if (c in '０'..'９') '0' + (c - '０') else if (c in 'Ａ'..'Ｚ') 'A' + (c - 'Ａ') else if (c in 'ａ'..'ｚ') 'a' + (c - 'ａ') else c)
        }
    }

    /**
     * Each physical line is one record. The header's BOM is stripped, missing trailing values
     * become empty strings, and extra values are dropped. Rows are collected eagerly so the reader
     * is closed before the sequence is returned.
     */
    private fun csv(bytes: ByteArray, accept: (Map<String, String>) -> Boolean = { true }): Sequence<Map<String, String>> {
        val reader = bytes.inputStream().bufferedReader()
        val headers = parseCsvLine((reader.readLine() ?: "").removePrefix("\uFEFF"))
        return reader.use { input ->
            input.lineSequence().filter { it.isNotBlank() }.map { line ->
                val values = parseCsvLine(line)
                headers.mapIndexed { index, header -> header to values.getOrElse(index) { "" } }.toMap()
            }.filter(accept).toList()
        }.asSequence()
    }

    private fun parseCsvLine(line: String): List<String> {
        val out = mutableListOf<String>(); val current = StringBuilder(); var quoted = false; var i = 0
        while (i < line.length) {
            val c = line[i]
            // Inside quotes a doubled quote is a literal quote, so a,"b,""c""" yields a and b,"c".
            // A trailing comma produces a final empty field.
            if (c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"') { current.append('"'); i++ }
            else if (c == '"') quoted = !quoted
            else if (c == ',' && !quoted) { out += current.toString(); current.clear() }
            else current.append(c)
            i++
        }
        out += current.toString()
        return out
    }

    /** GTFSの24時以降も含む時刻を当日換算の分へ変換する。 */
    private fun parseGtfsTime(value: String): Int? {
        val parts = value.split(":")
        // Accepts H:MM or H:MM:SS with hours up to 71, since GTFS times run past midnight. Seconds
        // are validated but dropped, so 25:30:15 gives 1530.
        if (parts.size !in 2..3) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        if (hour !in 0..71 || minute !in 0..59) return null
        if (parts.size == 3 && parts[2].toIntOrNull() !in 0..59) return null
        return hour * 60 + minute
    }

    /** shapes.txt を shape_id ごとの座標列（経度, 緯度）へ変換する。 */
    private fun parseShapes(bytes: ByteArray?): Map<String, List<Pair<Double, Double>>> {
        if (bytes == null) return emptyMap()
        // Points are grouped per shape in order of first appearance, stored as (sequence, lon,
        // lat), then sorted by sequence. Rows with unparsable numbers or an empty shape_id are
        // skipped.
        val rows = linkedMapOf<String, MutableList<Triple<Int, Double, Double>>>()
        csv(bytes).forEach { row ->
            val id = row["shape_id"].orEmpty()
            val lat = row["shape_pt_lat"]?.toDoubleOrNull() ?: return@forEach
            val lon = row["shape_pt_lon"]?.toDoubleOrNull() ?: return@forEach
            val seq = row["shape_pt_sequence"]?.toIntOrNull() ?: return@forEach
            if (id.isNotEmpty()) rows.getOrPut(id) { mutableListOf() }.add(Triple(seq, lon, lat))
        }
        return rows.mapValues { (_, list) -> list.sortedBy { it.first }.map { it.second to it.third } }
    }

    companion object {
        const val FeedUrl = "https://loc.bus-vision.jp/gtfs/wakayama/gtfsFeed"
    }
}
