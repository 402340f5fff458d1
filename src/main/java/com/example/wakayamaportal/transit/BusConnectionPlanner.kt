/*
 * Builds up to three journeys combining bus and rail between a home station and the university for
 * one day and minute of day. For each candidate stop it takes at most two buses and asks the
 * injected rail search for a train that keeps a five-minute transfer margin. Failed rail searches
 * are collected and rethrown only when no connection was built.
 */
package com.example.wakayamaportal.transit

class BusConnectionPlanner(
    private val bus: WakayamaBusGtfsService,
    private val rail: (
        String, String, String, Int, NankaiOfficialJourneySearchType,
    ) -> List<TransitRoutePreview> = { date, from, to, minutes, type ->
        com.example.wakayamaportal.transit.NankaiOfficialJourneySearch().search(date, from, to, minutes, type)
    },
) {
    fun find(date: String, home: String, minute: Int, outbound: Boolean, preference: String = ""): List<BusConnection> {
        // The minute is a minute of the day; when outbound, buses must arrive by it.
        require(minute in 0..1439)
        val result = mutableListOf<BusConnection>()
        val errors = mutableListOf<Exception>()
        // Drops a trailing 駅 and all ASCII and full-width spaces, so " JR和歌山 駅" becomes "JR和歌山".
        val homeBusStop = home.trim().removeSuffix("駅").replace(" ", "").replace("　", "")
        // Homes at the JR station search only the 和歌山 stop; any other home tries the two other
        // stops.
        val stations = if (homeBusStop in setOf("和歌山", "JR和歌山", "ＪＲ和歌山")) listOf("和歌山")
        else listOf("和歌山大学前", "和歌山市")
        for (universityStop in stations) {
            // Outbound keeps the two latest-departing buses that arrive by the minute; inbound
            // keeps the first two that end at this stop.
            val busTrips =
                if (outbound) bus.findTripsToUniversity(date, universityStop, 0)
                    .filter { it.arrivalMinutes <= minute }
                    .sortedByDescending { it.departureMinutes }
                    .take(2)
                else bus.findTripsFromUniversity(date, minute).filter { it.destinationStation == universityStop }.take(2)
            for (bus in busTrips) {
                // Home is the bus stop itself: the bus alone makes the connection, no rail leg needed.
                if (homeBusStop == universityStop || (universityStop == "和歌山" && homeBusStop in setOf("和歌山", "JR和歌山", "ＪＲ和歌山"))) {
                    result.add(
                        BusConnection(
                            null,
                            bus,
                            outbound,
                            if (universityStop == "和歌山") "JR和歌山" else universityStop,
                        ),
                    ); continue
                }
                // Leave a 5-minute transfer margin between rail and bus.
                val targetRailMinute = if (outbound) bus.departureMinutes - 5 else bus.arrivalMinutes + 5
                // Skips margins that cross midnight; for example, an outbound bus at minute 3
                // gives -2.
                if (targetRailMinute !in 0..1439) continue
                try {
                    val options =
                        if (outbound) rail(date, home, universityStop, targetRailMinute, NankaiOfficialJourneySearchType.ARRIVAL)
                        else rail(date, universityStop, home, targetRailMinute, NankaiOfficialJourneySearchType.DEPARTURE)
                    // Outbound takes the latest-departing train that arrives by the margin;
                    // inbound takes the earliest-arriving train that leaves after it.
                    val chosen = options
                        .filter { matchesOfficialPreference(it, preference) && it.steps.isNotEmpty() && it.arrivalMinutes >= it.departureMinutes }
                        .filter { if (outbound) it.arrivalMinutes <= targetRailMinute else it.departureMinutes >= targetRailMinute }
                        .let { if (outbound) it.maxByOrNull { route -> route.departureMinutes } else it.minByOrNull { route -> route.arrivalMinutes } }
                    if (chosen != null) {
                        result.add(BusConnection(chosen, bus, outbound, universityStop))
                    }
                } catch (exception: Exception) {
                    errors.add(exception)
                }
            }
        }
        if (result.isEmpty() && errors.isNotEmpty()) throw errors.first()
        // Outbound ranks the latest departure first and inbound the earliest arrival first,
        // keeping three.
        return if (outbound) result.sortedByDescending { it.departure }.take(3)
        else result.sortedBy { it.arrival }.take(3)
    }
}
