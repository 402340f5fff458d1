/*
 * Decodes a GTFS-Realtime protobuf payload into a GtfsRtFeed holding the header timestamp, trip
 * updates and vehicle positions. parse walks the top-level message and hands each nested message
 * to a reader function for its type. Those functions recurse the same way down to trips, stop
 * updates and delay events. Every loop reads a tag varint, splits it into field number and wire
 * type, and handles the pairs it knows. Everything else goes to skip, so the reader stays aligned
 * on the next tag. Fields that are absent stay empty strings or null.
 */
package com.example.wakayamaportal.transit

/** Hand-written protobuf decoder for the subset of a GTFS-Realtime feed the app reads. */
object GtfsRealtimeParser {

    /**
     * Empty input returns a feed with a null timestamp and two empty lists. An entity that carries
     * both a trip update and a vehicle adds one item to each list.
     */
    fun parse(bytes: ByteArray): GtfsRtFeed {
        var headerTs: Long? = null
        val trips = mutableListOf<GtfsRtTripUpdate>()
        val vehicles = mutableListOf<GtfsRtVehicle>()

        val root = ProtoReader(bytes)
        while (root.hasMore()) {
            val tag = root.readVarint()
            // The low three bits of a tag are the wire type and the remaining bits the field
            // number. For example, tag 0x12 (18) gives field 2 with wire type 2, a
            // length-delimited entity.
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                // When several headers appear, a later timestamp overrides an earlier one. A
                // header without a timestamp leaves the previous value in place.
                field == 1 && wire == 2 -> readHeaderTimestamp(root.readMessage())?.let { headerTs = it }
                field == 2 && wire == 2 -> {
                    val entity = root.readMessage()
                    while (entity.hasMore()) {
                        val t = entity.readVarint()
                        val f = (t ushr 3).toInt()
                        val w = (t and 0x7).toInt()
                        when {
                            f == 3 && w == 2 -> trips.add(readTripUpdate(entity.readMessage()))
                            f == 4 && w == 2 -> vehicles.add(readVehicle(entity.readMessage()))
                            else -> entity.skip(w)
                        }
                    }
                }
                else -> root.skip(wire)
            }
        }
        return GtfsRtFeed(headerTs, trips, vehicles)
    }

    private fun readHeaderTimestamp(r: ProtoReader): Long? {
        var ts: Long? = null
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 3 && wire == 0 -> ts = r.readVarint()
                else -> r.skip(wire)
            }
        }
        return ts
    }

    /**
     * Fields missing from the message stay empty strings, so the result does not distinguish an
     * absent ID from an empty one.
     */
    private fun readTrip(r: ProtoReader): GtfsRtTrip {
        var tripId = ""
        var startDate = ""
        var routeId = ""
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 2 -> tripId = r.readString()
                field == 3 && wire == 2 -> startDate = r.readString()
                field == 5 && wire == 2 -> routeId = r.readString()
                else -> r.skip(wire)
            }
        }
        return GtfsRtTrip(tripId, startDate, routeId)
    }

    private fun readEventDelay(r: ProtoReader): Int? {
        var delay: Int? = null
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                // toInt keeps the low 32 bits of the varint. A negative delay sent as a ten-byte
                // varint, such as -30 read as the Long -30, therefore comes back as -30.
                field == 1 && wire == 0 -> delay = r.readVarint().toInt()
                else -> r.skip(wire)
            }
        }
        return delay
    }

    private fun readStopUpdate(r: ProtoReader): GtfsRtStopUpdate {
        var stopSeq: Int? = null
        var stopId = ""
        var arrivalDelay: Int? = null
        var departureDelay: Int? = null
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                // Scalar fields are overwritten on repeat, so the last occurrence wins. Arrival
                // and departure stay null when their event message or its delay is absent.
                field == 1 && wire == 0 -> stopSeq = r.readVarint().toInt()
                field == 2 && wire == 2 -> arrivalDelay = readEventDelay(r.readMessage())
                field == 3 && wire == 2 -> departureDelay = readEventDelay(r.readMessage())
                field == 4 && wire == 2 -> stopId = r.readString()
                else -> r.skip(wire)
            }
        }
        return GtfsRtStopUpdate(stopSeq, stopId, arrivalDelay, departureDelay)
    }

    private fun readTripUpdate(r: ProtoReader): GtfsRtTripUpdate {
        // Starts from an all-empty trip, so a trip update that lacks field 1 still yields a
        // non-null descriptor.
        var trip = GtfsRtTrip("", "", "")
        val stopUpdates = mutableListOf<GtfsRtStopUpdate>()
        var delay: Int? = null
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 2 -> trip = readTrip(r.readMessage())
                // Stop updates are appended in the order they appear in the bytes.
                field == 2 && wire == 2 -> stopUpdates.add(readStopUpdate(r.readMessage()))
                field == 5 && wire == 0 -> delay = r.readVarint().toInt()
                else -> r.skip(wire)
            }
        }
        return GtfsRtTripUpdate(trip, stopUpdates, delay)
    }

    private fun readVehicle(r: ProtoReader): GtfsRtVehicle {
        var trip = GtfsRtTrip("", "", "")
        var vlat: Double? = null
        var vlon: Double? = null
        var bearing: Int? = null
        var vehicleId = ""
        var ts: Long? = null
        while (r.hasMore()) {
            val tag = r.readVarint()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()
            when {
                field == 1 && wire == 2 -> trip = readTrip(r.readMessage())
                field == 2 && wire == 2 -> {
                    // Position is read inline with its own reader. Fields 1 and 2 are 32-bit
                    // floats (wire type 5) widened to Double.
                    val pos = r.readMessage()
                    while (pos.hasMore()) {
                        val ptag = pos.readVarint()
                        val pf = (ptag ushr 3).toInt()
                        val pw = (ptag and 0x7).toInt()
                        when {
                            pf == 1 && pw == 5 -> vlat = pos.readFloat().toDouble()
                            pf == 2 && pw == 5 -> vlon = pos.readFloat().toDouble()
                            else -> pos.skip(pw)
                        }
                    }
                }
                field == 3 && wire == 0 -> bearing = r.readVarint().toInt()
                field == 7 && wire == 2 -> vehicleId = r.readString()
                // ts stays the raw Long varint, unlike the Int conversions above.
                field == 5 && wire == 0 -> ts = r.readVarint()
                else -> r.skip(wire)
            }
        }
        return GtfsRtVehicle(trip, vlat, vlon, bearing, vehicleId, ts)
    }
}
