/*
 * Builds the list of upcoming buses bound for the university stop by joining scheduled trips with
 * a GTFS-Realtime feed's vehicle positions and trip updates, matched by trip ID and limited to the
 * given service date. Each trip gets a phase, a delay rounded to minutes, a stops-away count and,
 * when the vehicle sits close to its route, a distance along an approach path. The caller's
 * approachPath function maps a shape ID to that path, and projectOntoPath measures the vehicle
 * against it. Both path functions use the same flat meters-per-degree scale, and the label
 * functions turn a departure into display text.
 */
package com.example.wakayamaportal.transit

import kotlin.math.roundToInt

/**
 * delayLabel reports a delay only at this many minutes or more, so a 1-minute delay reads as
 * roughly on time.
 */
const val UniversityBusDelayNoticeMinutes = 2

// 車両位置と経路線との距離がこれ以内なら、経路線上の位置を付ける
const val BusPathMaxOffsetMeters = 80.0

private const val TransitUniversityStation = "和歌山大学前"

fun buildUniversityBusDepartures(
    trips: List<GtfsBusTrip>,
    feed: GtfsRtFeed?,
    dateKey: String,
    nowMinute: Int,
    stopName: (String) -> String?,
    limit: Int = 4,
    approachPath: (String) -> List<Pair<Double, Double>>? = { null },
): List<UniversityBusDeparture> {
    // Feed entries with blank trip IDs are dropped, and a blank start date is accepted for any
    // day; associateBy keeps the last entry when a trip ID repeats.
    val vehicleByTrip = feed?.vehicles.orEmpty().filter {
        it.trip.tripId.isNotBlank() && (it.trip.startDate.isBlank() || it.trip.startDate == dateKey)
    }.associateBy { it.trip.tripId }
    val updateByTrip = feed?.tripUpdates.orEmpty().filter {
        it.trip.tripId.isNotBlank() && (it.trip.startDate.isBlank() || it.trip.startDate == dateKey)
    }.associateBy { it.trip.tripId }

    return trips.asSequence()
        .filter { it.destinationStation == TransitUniversityStation && it.tripId.isNotBlank() }
        .distinctBy { it.tripId }
        .map { trip ->
            val vehicle = vehicleByTrip[trip.tripId]
            val update = updateByTrip[trip.tripId]
            val originSeq = trip.originStopSequence
            // A known vehicle stop sequence decides first: with origin 5, a vehicle at 3 is
            // APPROACHING with 2 stops away, at 5 it is AT_UNIVERSITY, and at 6 it is DEPARTED;
            // failing that, any realtime data without a passed origin means APPROACHING.
            val phase = when {
                vehicle?.currentStopSequence != null && originSeq >= 0 -> when {
                    vehicle.currentStopSequence < originSeq -> UniversityBusPhase.APPROACHING
                    vehicle.currentStopSequence == originSeq -> UniversityBusPhase.AT_UNIVERSITY
                    else -> UniversityBusPhase.DEPARTED
                }
                update != null && hasPassed(update, originSeq) -> UniversityBusPhase.DEPARTED
                vehicle != null || update != null -> UniversityBusPhase.APPROACHING
                else -> UniversityBusPhase.SCHEDULED
            }
            // Seconds are rounded to the nearest minute, so 150 s becomes 3.
            val delaySeconds = update?.let { delayAt(it, originSeq) }
            UniversityBusDeparture(
                tripId = trip.tripId,
                scheduledDeparture = trip.departureMinutes,
                scheduledArrival = trip.arrivalMinutes,
                delayMinutes = delaySeconds?.let { (it / 60.0).roundToInt() },
                phase = phase,
                stopsAway = if (
                    phase == UniversityBusPhase.APPROACHING &&
                    vehicle?.currentStopSequence != null &&
                    originSeq >= 0
                ) {
                    (originSeq - vehicle.currentStopSequence).coerceAtLeast(1)
                } else {
                    null
                },
                nearStopName = vehicle?.stopId?.takeIf { it.isNotBlank() }?.let(stopName),
                latitude = vehicle?.latitude,
                longitude = vehicle?.longitude,
            ).withPath(trip.shapeId, approachPath)
        }
        // 出発済みは除き、時刻表だけの便は1分過ぎまで残して、expectedDeparture の順に並べる
        .filter {
            when (it.phase) {
                UniversityBusPhase.SCHEDULED -> it.expectedDeparture >= nowMinute - 1
                UniversityBusPhase.DEPARTED -> false
                else -> true
            }
        }
        .sortedBy { it.expectedDeparture }
        .take(limit)
        .toList()
}

/**
 * Returns the departure unchanged unless it has a position, a non-blank shape, a phase other than
 * DEPARTED, a path, and a vehicle within BusPathMaxOffsetMeters of that path; points are
 * (longitude, latitude) pairs.
 */
private fun UniversityBusDeparture.withPath(
    shapeId: String,
    approachPath: (String) -> List<Pair<Double, Double>>?,
): UniversityBusDeparture {
    val lat = latitude ?: return this
    val lon = longitude ?: return this
    if (shapeId.isBlank() || phase == UniversityBusPhase.DEPARTED) return this
    val path = approachPath(shapeId) ?: return this
    val result = projectOntoPath(path, lon to lat) ?: return this
    if (result.second > BusPathMaxOffsetMeters) return this
    return copy(routeShape = path, alongMeters = result.first)
}

/**
 * Prefers the origin stop's own delay (departure before arrival), then the latest earlier stop
 * that carries one, then the trip-level delay; e.g. stops 3 (+60 s) and 7 (+120 s) with origin 5
 * give 60 s.
 */
private fun delayAt(update: GtfsRtTripUpdate, sequence: Int): Int? {
    if (sequence < 0) return update.delaySeconds
    val stops = update.stops
        .filter { it.stopSequence != null }
        .sortedBy { it.stopSequence }
    return stops.firstOrNull { it.stopSequence == sequence }
        ?.let { it.departureDelaySeconds ?: it.arrivalDelaySeconds }
        ?: stops.lastOrNull {
            (it.stopSequence ?: -1) < sequence && (it.departureDelaySeconds ?: it.arrivalDelaySeconds) != null
        }
            ?.let { it.departureDelaySeconds ?: it.arrivalDelaySeconds }
        ?: update.delaySeconds
}

/**
 * True only when every listed stop sequence lies past the origin, e.g. stops 8 and 9 for origin 5;
 * an update without sequenced stops never counts as passed.
 */
private fun hasPassed(update: GtfsRtTripUpdate, sequence: Int): Boolean =
    sequence >= 0 && update.stops.mapNotNull { it.stopSequence }.let { it.isNotEmpty() && it.min() > sequence }

fun UniversityBusDeparture.delayLabel(): String? = delayMinutes?.let {
    if (it >= UniversityBusDelayNoticeMinutes) "約${it}分遅れ" else "ほぼ時刻どおり"
}

fun UniversityBusDeparture.locationLabel(nowMinute: Int): String = when (phase) {
    UniversityBusPhase.AT_UNIVERSITY -> "和歌山大学のバス停にいます"
    UniversityBusPhase.DEPARTED -> "大学を出ました"
    // Joins the nearby stop name and stop count with a middle dot, and falls back to generic text
    // when neither is known.
    UniversityBusPhase.APPROACHING -> buildString {
        nearStopName?.takeIf { it.isNotBlank() }?.let { append("いま「$it」付近") }
        stopsAway?.let {
            if (isNotEmpty()) append("・")
            append("大学まであと${it}停留所")
        }
        if (isEmpty()) append("大学へ向かって走っています")
    }
    // More than 35 minutes before the scheduled time reads as not yet running; closer than that,
    // as missing position data.
    UniversityBusPhase.SCHEDULED -> if (scheduledDeparture - nowMinute > 35) {
        "まだ走り出していません（時刻表の時刻）"
    } else {
        "位置情報が届いていません（時刻表の時刻）"
    }
}

/**
 * Pairs are (longitude, latitude); the two ranges bound the map area.
 */
val UniversityBusStopPoint = 135.14977 to 34.264793
val BusMapLonRange = 135.134..135.166
val BusMapLatRange = 34.251..34.287

// バス停に最も近づく点までを終点とし、そこから地図範囲内をさかのぼって切り出す
fun universityApproachPath(
    shape: List<Pair<Double, Double>>?,
    stop: Pair<Double, Double> = UniversityBusStopPoint,
): List<Pair<Double, Double>>? {
    if (shape == null || shape.size < 2) return null
    fun meters(a: Pair<Double, Double>, b: Pair<Double, Double>) =
        kotlin.math.hypot(
            (b.first - a.first) * MetersPerDegreeLon,
            (b.second - a.second) * MetersPerDegreeLat,
        )
    // Anchors on the first shape point within 60 m of the stop and gives up if none exists.
    val stopIndex = shape.indexOfFirst { meters(it, stop) <= 60.0 }.takeIf { it >= 0 } ?: return null
    var endIndex = stopIndex
    // Walks forward while each next point is closer, so the end is the nearest point on that first
    // approach.
    while (endIndex + 1 < shape.size && meters(shape[endIndex + 1], stop) < meters(shape[endIndex], stop)) {
        endIndex++
    }
    var startIndex = endIndex
    while (startIndex > 0 && shape[startIndex - 1].let { it.first in BusMapLonRange && it.second in BusMapLatRange }) {
        startIndex--
    }
    // One point before the in-range run is kept so the line starts outside the map edge, and the
    // stop itself is appended unless the end is within 1 m of it.
    return shape.subList((startIndex - 1).coerceAtLeast(0), endIndex + 1).toMutableList().apply {
        if (meters(last(), stop) > 1.0) add(stop)
    }.takeIf { it.size >= 2 }
}

/**
 * Flat-earth scale with longitude degrees shortened by the cosine of latitude 34.270; it holds
 * only near that latitude.
 */
private const val MetersPerDegreeLat = 110940.0
private val MetersPerDegreeLon = 111320.0 * kotlin.math.cos(kotlin.math.PI / 180.0 * 34.270)

/**
 * Returns (meters along the path to the closest point, distance from it) or null for fewer than
 * two points; e.g. segment (0,0)-(100,0) m and point (30,40) give ratio 0.3, along 30, distance
 * 40.
 */
fun projectOntoPath(
    path: List<Pair<Double, Double>>,
    point: Pair<Double, Double>,
): Pair<Double, Double>? {
    if (path.size < 2) return null
    fun toMeters(point: Pair<Double, Double>) =
        point.first * MetersPerDegreeLon to point.second * MetersPerDegreeLat
    var bestDistance = Double.MAX_VALUE
    var bestAlong = 0.0
    var consumed = 0.0
    for (index in 1 until path.size) {
        val a = toMeters(path[index - 1])
        val b = toMeters(path[index])
        val p = toMeters(point)
        val dx = b.first - a.first
        val dy = b.second - a.second
        val lengthSquared = dx * dx + dy * dy
        // A zero-length segment is measured from its start; a clamped ratio keeps the foot point
        // on the segment.
        val ratio = if (lengthSquared <= 0.0) {
            0.0
        } else {
            (((p.first - a.first) * dx + (p.second - a.second) * dy) / lengthSquared).coerceIn(0.0, 1.0)
        }
        val distance = kotlin.math.hypot(a.first + dx * ratio - p.first, a.second + dy * ratio - p.second)
        val segmentLength = kotlin.math.sqrt(lengthSquared)
        // The strict comparison keeps the earlier segment on ties.
        if (distance < bestDistance) {
            bestDistance = distance
            bestAlong = consumed + segmentLength * ratio
        }
        consumed += segmentLength
    }
    return bestAlong to bestDistance
}
