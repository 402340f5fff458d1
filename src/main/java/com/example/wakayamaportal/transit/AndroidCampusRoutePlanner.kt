/*
 * Plans trips between a home station and the university campus and then picks which candidates to
 * show. The planner combines three sources: transitApi for connector legs to or from the home
 * station, nankaiSearch for official arrival-by and departure-after rail searches, and an optional
 * busGtfs for campus buses. Outbound routes are built backward from the class deadline, and return
 * routes are built forward from the campus departure minute. Each external call sits inside
 * runCatching, so a failing source yields an empty list instead of an exception. The top-level
 * functions rank and prune candidates, build the last leg from station to campus, and normalize
 * station names so strings from different sources compare equal.
 */
package com.example.wakayamaportal.transit

import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Holds only its three collaborators, so its methods can be called in any order. When busGtfs is
 * null, every bus-based candidate is absent: direct buses, bus extensions, the "和歌山" bus leg and
 * bus-first return routes. Walk-first returns and rail-only routes still work without it.
 */
class AndroidCampusRoutePlanner(
    private val transitApi: AndroidTransitApiService = AndroidTransitApiService(),
    private val nankaiSearch: NankaiOfficialJourneySearch = NankaiOfficialJourneySearch(),
    private val busGtfs: WakayamaBusGtfsService? = null
) {
    /**
     * Chooses one of three search strategies, filters the results by the deadline and the latest
     * boarding time, optionally appends campus bus legs, and deduplicates the list.
     */
    fun findOutboundRoutes(query: AndroidRoutePlanQuery): List<TransitRoutePreview> {
        // searchDeadlineMinute replaces targetMinute when it is set, and every search and filter
        // below uses this single deadline.
        val effectiveDeadline = query.searchDeadlineMinute ?: query.targetMinute
        // The `when` is ordered, so a home station that maps to a direct-bus origin wins even when
        // it would also count as a NankaiStationMaster selection.
        val directBusOrigin = directBusOriginStation(query)
        val directRoutes = when {
            directBusOrigin != null -> findDirectBusRoutes(directBusOrigin, query.dateKey, effectiveDeadline)
            // The boarding station falls back to homeStation when it is blank, and a positive
            // earlierStepCount switches the rail search to three arrival targets instead of two.
            NankaiStationMaster.isNankaiSelection(
                name = query.homeStation,
                endpoint = query.homeStationEndpoint,
                boardingNankaiStation = query.boardingNankaiStation
            ) -> findOfficialNankaiArrivingBy(
                query.dateKey,
                query.boardingNankaiStation.ifBlank { query.homeStation },
                query.destinationStation,
                effectiveDeadline,
                query.routePreference,
                query.earlierStepCount > 0
            )
            else -> findHybridOutboundRoutes(query, effectiveDeadline)
        }
        // The check uses the boarding departure when present, otherwise the route departure. For
        // example, with a deadline of 540 and a latestDepartureMinute of 470, a route boarding at
        // 475 and arriving at 530 is dropped.
        val allowedRoutes = directRoutes
            .filter { route ->
                val boardingTime = route.boardingDepartureMinutes ?: route.departureMinutes
                route.arrivalMinutes <= effectiveDeadline &&
                    (query.latestDepartureMinute == null || boardingTime <= query.latestDepartureMinute)
            }
        // For each allowed route that does not already end at the campus, up to three bus trips
        // are requested from the route's last stop, starting at the route's arrival minute. Each
        // trip yields a copy with the bus arrival, a recomputed duration, one more transfer and a
        // suffixed confidence. The original route stays in the result alongside its extensions.
        val extensionRoutes = busGtfs
            ?.let { service ->
                allowedRoutes.flatMap { route ->
                    val lastTo = route.steps.lastOrNull()?.to?.normalizeHubName()
                    // normalizeHubName strips a trailing "駅", so "和歌山大学駅" also counts as already
                    // being at the campus.
                    if (lastTo == "和歌山大学") {
                        emptyList()
                    } else {
                        // When the route has no steps or its last stop is blank, the query's
                        // destination station is used as the bus origin.
                        val busOrigin = route.steps.lastOrNull()?.to?.takeIf { it.isNotBlank() }
                            ?: query.destinationStation
                        // A failing bus lookup for one route only removes that route's extensions.
                        // The others are still built.
                        runCatching {
                            service.findTripsToUniversity(query.dateKey, busOrigin, route.arrivalMinutes)
                        }.getOrDefault(emptyList()).take(3).map { trip ->
                            route.copy(
                                arrivalMinutes = trip.arrivalMinutes,
                                durationMinutes = trip.arrivalMinutes - route.departureMinutes,
                                transferCount = route.transferCount + 1,
                                steps = route.steps + TransitRouteStep(
                                    mode = "bus",
                                    routeName = trip.routeName,
                                    headsign = "和歌山大学",
                                    from = busOrigin,
                                    to = "和歌山大学",
                                    departureMinutes = trip.departureMinutes,
                                    arrivalMinutes = trip.arrivalMinutes
                                ),
                                confidence = "${route.confidence}+official-wakayama-bus-gtfs"
                            )
                        }
                    }
                }
            }
            ?: emptyList()

        // Allowed routes come before extensions, so on a key collision the plain route wins. A
        // rail route and its own bus extension differ in last-step mode, so both survive.
        return (allowedRoutes + extensionRoutes)
            .distinctBy {
                listOf(
                    it.boardingDepartureMinutes ?: it.departureMinutes,
                    it.arrivalMinutes,
                    it.steps.lastOrNull()?.mode.orEmpty(),
                    it.steps.lastOrNull()?.from.orEmpty()
                )
            }
    }

    /**
     * Builds walk-first candidates (only when the destination is "和歌山大学前") and bus-first
     * candidates from busGtfs, then returns at most one of each, so the result holds between zero
     * and two routes.
     */
    fun findReturnRoutes(query: AndroidRoutePlanQuery): List<TransitRoutePreview> {
        val campusDeparture = query.targetMinute
        val destination = query.destinationStation.normalizeHubName()
        // The station connection search starts when the walk ends. For example, a campus departure
        // of 1020 with returnWalkMinutes 15 searches connections from 1035.
        val walkRoutes = runCatching {
            // The labelled return exits only the runCatching lambda and makes walkRoutes empty.
            if (destination != "和歌山大学前") return@runCatching emptyList()
            val arriveByMinute = campusDeparture + query.returnWalkMinutes
            stationReturnConnections(query, query.destinationStation, arriveByMinute).map { connection ->
                combineReturn(
                    TransitRouteStep(
                        mode = "walk",
                        routeName = "徒歩",
                        headsign = query.destinationStation,
                        from = "和歌山大学",
                        to = query.destinationStation,
                        departureMinutes = campusDeparture,
                        arrivalMinutes = arriveByMinute
                    ),
                    connection,
                    campusDeparture
                )
            }
        }.getOrDefault(emptyList())

        // The requested interchange is resolved from the boarding station first, then from the via
        // list, as in resolveRequestedNankaiInterchange.
        val preferredInterchange = resolveRequestedNankaiInterchange(
            boardingNankaiStation = query.boardingNankaiStation,
            viaStations = query.viaStations
        )
        // isDirectRail is true when the chosen station is "和歌山" or "JR和歌山" after normalization.
        val isDirectRail = destination in setOf("和歌山", "JR和歌山")
        val jrBusRoutes = busGtfs?.let { service ->
            runCatching {
                service.findTripsFromUniversity(query.dateKey, campusDeparture).flatMap { trip ->
                    val originStation = query.homeStation.normalizeHubName()
                    val busDestination = trip.destinationStation.normalizeHubName()
                    // When the destination is the JR station and no interchange is requested, only
                    // buses ending there are kept. The next check does the reverse: when an
                    // interchange is requested for another destination, buses ending at the JR
                    // station are dropped.
                    if (isDirectRail && preferredInterchange == null && busDestination !in setOf("和歌山", "JR和歌山")) {
                        return@flatMap emptyList()
                    }
                    if (!isDirectRail && preferredInterchange != null &&
                        busDestination in setOf("和歌山", "JR和歌山")
                    ) {
                        return@flatMap emptyList()
                    }
                    // The GTFS stop name "和歌山" is shown as "JR和歌山". Other bus destinations keep
                    // their raw name.
                    val busDestinationStation = if (busDestination == "和歌山") "JR和歌山" else trip.destinationStation
                    val busStep = TransitRouteStep(
                        mode = "bus",
                        routeName = trip.routeName,
                        headsign = busDestinationStation,
                        from = "和歌山大学",
                        to = busDestinationStation,
                        departureMinutes = trip.departureMinutes,
                        arrivalMinutes = trip.arrivalMinutes
                    )
                    // When the bus already ends at the home station (directly or through the two
                    // alias pairs), the bus alone is the route, with zero transfers and no onward
                    // search.
                    if (originStation == busDestination ||
                        (originStation == "JR和歌山" && busDestination == "和歌山") ||
                        (originStation == "南海和歌山市" && busDestination == "和歌山市")
                    ) {
                        return@flatMap listOf(
                            TransitRoutePreview(
                                departureMinutes = trip.departureMinutes,
                                arrivalMinutes = trip.arrivalMinutes,
                                durationMinutes = trip.arrivalMinutes - trip.departureMinutes,
                                transferCount = 0,
                                steps = listOf(busStep),
                                confidence = "official-wakayama-bus-gtfs",
                                boardingDepartureMinutes = trip.departureMinutes,
                                boardingArrivalMinutes = trip.arrivalMinutes,
                                boardingFrom = "和歌山大学",
                                boardingTo = busDestinationStation,
                                boardingRouteName = trip.routeName
                            )
                        )
                    }
                    // Otherwise, onward connections are searched from the bus stop starting at the
                    // bus arrival. At most two are combined with the bus step, and the campus
                    // departure is taken from the bus trip.
                    stationReturnConnections(
                        query = query,
                        originStation = trip.destinationStation,
                        earliestDeparture = trip.arrivalMinutes
                    )
                        .take(2)
                        .map { connection -> combineReturn(busStep, connection, trip.departureMinutes) }
                }
            }.getOrDefault(emptyList())
        } ?: emptyList()

        // Routes leaving campus before targetMinute are dropped. The dedup key uses the first
        // step's mode and destination, so a walk-first route and a bus-first route with equal
        // times are both kept.
        return (walkRoutes + jrBusRoutes)
            .filter { it.departureMinutes >= campusDeparture }
            .distinctBy {
                listOf(
                    it.departureMinutes,
                    it.arrivalMinutes,
                    it.steps.firstOrNull()?.mode.orEmpty(),
                    it.steps.firstOrNull()?.to.orEmpty()
                )
            }
            .let { routes ->
                val choiceScore = compareBy<TransitRoutePreview> {
                    // The choice score is fewest rail or subway legs first, then fewest transfers,
                    // then earliest arrival. The best walk-first route is listed before the best
                    // bus-first route.
                    it.steps.count { step -> step.mode == "rail" || step.mode == "subway" }
                }.thenBy { it.transferCount }.thenBy { it.arrivalMinutes }
                listOfNotNull(
                    routes.filter { it.steps.firstOrNull()?.mode == "walk" }
                        .minWithOrNull(choiceScore),
                    routes.filter { it.steps.firstOrNull()?.mode == "bus" }
                        .minWithOrNull(choiceScore)
                )
            }
    }

    /**
     * Returns the stop name to pass to the bus search when the home station has a direct campus
     * bus, or null to fall through to the other strategies. "JR和歌山" maps to "和歌山". "和歌山市"
     * qualifies only when the destination is also "和歌山市".
     */
    private fun directBusOriginStation(query: AndroidRoutePlanQuery): String? {
        val origin = query.homeStation.normalizeHubName()
        if (origin == "和歌山大学前") return "和歌山大学前"
        val destination = query.destinationStation.normalizeHubName()
        return when (origin) {
            "和歌山", "JR和歌山" -> "和歌山"
            "和歌山市", "南海和歌山市" -> if (destination in setOf("和歌山市", "南海和歌山市")) {
                "和歌山市"
            } else {
                null
            }
            else -> null
        }
    }

    /**
     * Builds one-step bus routes from a direct-bus origin. Trips arriving after the class start
     * are dropped, the latest departures come first, and at most six are kept.
     */
    private fun findDirectBusRoutes(
        originStation: String,
        dateKey: String,
        classStartMinutes: Int
    ): List<TransitRoutePreview> {
        // Without busGtfs there is no direct-bus source, so the result is empty.
        val service = busGtfs ?: return emptyList()
        // 授業開始の120分前以降に出るバスを検索する
        val fromMinute = (classStartMinutes - 120).coerceAtLeast(0)
        // For example, a class start of 540 searches from minute 420. A 490–515 trip is kept, and
        // a 530–545 trip is dropped. The clamp to zero keeps very early classes from producing a
        // negative start minute.
        return runCatching {
            service.findTripsToUniversity(dateKey, originStation, fromMinute)
        }.getOrDefault(emptyList())
            .filter { it.arrivalMinutes <= classStartMinutes }
            .sortedByDescending { it.departureMinutes }
            .take(6)
            .map { trip ->
                val displayOrigin = when (originStation) {
                    "和歌山" -> "JR和歌山"
                    else -> originStation
                }
                TransitRoutePreview(
                    departureMinutes = trip.departureMinutes,
                    arrivalMinutes = trip.arrivalMinutes,
                    durationMinutes = trip.arrivalMinutes - trip.departureMinutes,
                    transferCount = 0,
                    steps = listOf(
                        TransitRouteStep(
                            mode = "bus",
                            routeName = trip.routeName,
                            headsign = "和歌山大学",
                            from = displayOrigin,
                            to = "和歌山大学",
                            departureMinutes = trip.departureMinutes,
                            arrivalMinutes = trip.arrivalMinutes
                        )
                    ),
                    confidence = "official-wakayama-bus-gtfs",
                    boardingDepartureMinutes = trip.departureMinutes,
                    boardingArrivalMinutes = trip.arrivalMinutes,
                    boardingFrom = displayOrigin,
                    boardingTo = "和歌山大学",
                    boardingRouteName = trip.routeName
                )
            }
    }

    /**
     * Runs one ARRIVAL search per target minute and merges the results. Routes arriving after the
     * real deadline are dropped, duplicates by departure and arrival are removed, and the latest
     * departure comes first.
     */
    private fun findOfficialNankaiArrivingBy(
        dateKey: String,
        originStation: String,
        destinationStation: String,
        latestArrivalMinutes: Int,
        preference: String,
        extendedEarlierSearch: Boolean = false
    ): List<TransitRoutePreview> {
        // For a deadline of 540 the targets are [540, 525, 505] in extended mode and [540, 520]
        // otherwise. distinct collapses targets clamped to zero: with a deadline of 10 in extended
        // mode, [10, 0, 0] becomes [10, 0], so no search runs twice.
        val arrivalTargets = if (extendedEarlierSearch) {
            listOf(
                latestArrivalMinutes,
                (latestArrivalMinutes - 15).coerceAtLeast(0),
                (latestArrivalMinutes - 35).coerceAtLeast(0)
            ).distinct()
        } else {
            listOf(
                latestArrivalMinutes,
                (latestArrivalMinutes - 20).coerceAtLeast(0)
            ).distinct()
        }
        // A failed search for one target only drops that target's results. The filter then
        // requires the preference check, at least one step, arrival by the real deadline and
        // arrival not before departure.
        return arrivalTargets.flatMap { arrivalTarget ->
            runCatching {
                nankaiSearch.search(
                    dateKey = dateKey,
                    originName = originStation,
                    destinationName = destinationStation,
                    minutes = arrivalTarget,
                    type = NankaiOfficialJourneySearchType.ARRIVAL
                )
            }.getOrDefault(emptyList())
        }
            .filter { route ->
                matchesOfficialPreference(route, preference) &&
                    route.steps.isNotEmpty() &&
                    route.arrivalMinutes <= latestArrivalMinutes &&
                    route.arrivalMinutes >= route.departureMinutes
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .sortedByDescending { it.departureMinutes }
    }

    /**
     * The forward counterpart of the arrival search. It runs one DEPARTURE search, keeps routes
     * leaving at or after the earliest minute that pass the same checks, and sorts them by
     * earliest arrival.
     */
    private fun findOfficialNankaiDepartingAfter(
        dateKey: String,
        originStation: String,
        destinationStation: String,
        earliestDepartureMinutes: Int,
        preference: String
    ): List<TransitRoutePreview> {
        return runCatching {
            nankaiSearch.search(
                dateKey = dateKey,
                originName = originStation,
                destinationName = destinationStation,
                minutes = earliestDepartureMinutes,
                type = NankaiOfficialJourneySearchType.DEPARTURE
            )
        }
            .getOrDefault(emptyList())
            .filter { route ->
                matchesOfficialPreference(route, preference) &&
                    route.steps.isNotEmpty() &&
                    route.departureMinutes >= earliestDepartureMinutes &&
                    route.arrivalMinutes >= route.departureMinutes
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .sortedBy { it.arrivalMinutes }
    }

    /**
     * Builds outbound routes that combine a connector leg with either the campus bus from "和歌山" or
     * an official rail leg from one or more interchanges.
     */
    private fun findHybridOutboundRoutes(
        query: AndroidRoutePlanQuery,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        val preferredInterchange = resolveRequestedNankaiInterchange(
            boardingNankaiStation = query.boardingNankaiStation,
            viaStations = query.viaStations
        )
        val isTremlDestination = query.destinationStation.normalizeHubName() in setOf("和歌山", "JR和歌山")
        // Bus routes are tried when the destination is the JR hub or when no interchange was
        // requested.
        val useBusRoutes = isTremlDestination || preferredInterchange == null
        // A JR-hub destination with no requested interchange searches no interchanges. A requested
        // interchange is the only one searched. Otherwise the four default stations are tried.
        val interchangeStations = when {
            isTremlDestination && preferredInterchange == null -> emptyList()
            preferredInterchange != null -> listOf(preferredInterchange)
            else -> listOf("新今宮", "天下茶屋", "なんば", "羽衣")
        }
        val routePatterns = buildList {
            if (useBusRoutes) {
                // This runCatching guards the whole bus pattern, so an unexpected failure there
                // still leaves the interchange routes.
                addAll(
                    runCatching { findJrWakayamaBusRoutes(query, effectiveDeadline) }
                        .getOrDefault(emptyList())
                )
            }
            addAll(searchInterchanges(query, interchangeStations, effectiveDeadline))
        }

        // The dedup key includes the joined route names, so equal times reached over different
        // lines are both kept.
        return routePatterns
            .distinctBy {
                listOf(
                    it.departureMinutes,
                    it.arrivalMinutes,
                    it.steps.joinToString("|") { step -> step.routeName }
                )
            }
    }

    /**
     * Runs findHybridAtInterchange for each interchange on a fresh pool of at most four threads.
     * Results are read in submission order, so they keep the order of the input list.
     */
    private fun searchInterchanges(
        query: AndroidRoutePlanQuery,
        interchanges: List<String>,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        if (interchanges.isEmpty()) return emptyList()
        // For example, one interchange gets one thread and the four defaults get four.
        val executor = Executors.newFixedThreadPool(minOf(4, interchanges.size))
        return try {
            // Every future is awaited inside the try, and runCatching turns a failed or
            // interrupted interchange into an empty list.
            interchanges.map { interchange ->
                executor.submit(Callable { findHybridAtInterchange(query, interchange, effectiveDeadline) })
            }.flatMap { future ->
                runCatching { future.get() }.getOrDefault(emptyList())
            }
        } finally {
            // The pool is created per call and shut down here, so no threads outlive the search.
            executor.shutdownNow()
        }
    }

    /**
     * Works backward from the deadline. It first finds official rail legs from the interchange,
     * then connector legs that reach the interchange early enough, then pairs them.
     */
    private fun findHybridAtInterchange(
        query: AndroidRoutePlanQuery,
        interchange: String,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        // A non-positive transferWalkMinutes falls back to an 8-minute buffer.
        val interchangeBufferMinutes = query.transferWalkMinutes
            .takeIf { it > 0 }
            ?: 8
        val officialRoutes = findOfficialNankaiArrivingBy(
            dateKey = query.dateKey,
            originStation = interchange,
            destinationStation = query.destinationStation,
            latestArrivalMinutes = effectiveDeadline,
            preference = query.routePreference,
            extendedEarlierSearch = query.earlierStepCount > 0
        ).take(6)
        // Connectors must arrive by the latest official departure minus the buffer. For example,
        // official departures of 500 and 485 with a buffer of 8 give 492. With no official legs
        // there is nothing to pair, so the method returns early.
        val latestConnectorDeparture = officialRoutes
            .maxOfOrNull { it.departureMinutes - interchangeBufferMinutes }
            ?: return emptyList()
        // The interchange is removed from the via list before the connector search, because the
        // connector already ends there.
        val connectorVias = filterInterchangeFromVia(query.viaStations, interchange)
        // Each connector station name for the interchange is queried separately, and the results
        // are merged, deduplicated by times and capped at six.
        val connectors = NankaiStationMaster.connectorStationNames(interchange)
            .flatMap { connector ->
                runCatching {
                    transitApi.findConnectorRoutesArrivingBy(
                        homeStation = query.homeStation,
                        homeStationEndpoint = query.homeStationEndpoint,
                        viaStations = connectorVias,
                        routePreference = query.routePreference,
                        dateKey = query.dateKey,
                        interchangeStation = connector,
                        latestArrivalMinutes = latestConnectorDeparture
                    )
                }.getOrDefault(emptyList())
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .take(6)

        // For each connector, official legs leaving at least the buffer after its arrival are
        // kept, earliest first, and those within 60 minutes are preferred. For example, an arrival
        // of 480 with a buffer of 8 and departures of 490, 505 and 560 keeps 490 and 505.
        return connectors.flatMap { connector ->
            officialRoutes
                .filter { official ->
                    connector.arrivalMinutes + interchangeBufferMinutes <=
                        official.departureMinutes
                }
                .sortedBy { it.departureMinutes }
                .filter { official ->
                    official.departureMinutes - connector.arrivalMinutes <= 60
                }
                .ifEmpty {
                    // If no feasible leg is within 60 minutes, the longer waits are used instead,
                    // so a lone 560 departure still pairs. At most two legs are taken per
                    // connector. A transfer step joins the two legs, and transfers are summed plus
                    // one.
                    officialRoutes.filter { official ->
                        connector.arrivalMinutes + interchangeBufferMinutes <=
                            official.departureMinutes
                    }.sortedBy { it.departureMinutes }
                }
                .take(2)
                .map { official ->
                TransitRoutePreview(
                    departureMinutes = connector.departureMinutes,
                    arrivalMinutes = official.arrivalMinutes,
                    durationMinutes = official.arrivalMinutes - connector.departureMinutes,
                    transferCount = connector.transferCount + official.transferCount + 1,
                    steps = connector.steps + TransitRouteStep(
                        mode = "transfer",
                        routeName = "乗換",
                        headsign = "",
                        from = connector.steps.lastOrNull()?.to.orEmpty().ifBlank { interchange },
                        to = interchange,
                        departureMinutes = connector.arrivalMinutes,
                        arrivalMinutes = official.departureMinutes
                    ) + official.steps,
                    confidence = "${connector.confidence}+official-nankai-journey-search",
                    boardingDepartureMinutes = connector.boardingDepartureMinutes ?: connector.departureMinutes,
                    boardingArrivalMinutes = official.arrivalMinutes,
                    boardingFrom = connector.boardingFrom,
                    boardingTo = official.boardingTo,
                    boardingRouteName = connector.boardingRouteName
                )
                }
        }
    }

    /**
     * Same backward pairing as findHybridAtInterchange, but the second leg is a campus bus from
     * "和歌山", and the preferred wait is 45 minutes instead of 60.
     */
    private fun findJrWakayamaBusRoutes(
        query: AndroidRoutePlanQuery,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        val service = busGtfs ?: return emptyList()
        val interchangeBufferMinutes = query.transferWalkMinutes
            .takeIf { it > 0 }
            ?: 8
        // Up to six bus trips from the stop "和歌山" that arrive by the deadline are taken, with the
        // latest departures first. The search starts 120 minutes before the deadline.
        val busArrivals = runCatching {
            service.findTripsToUniversity(
                dateKey = query.dateKey,
                originStation = "和歌山",
                earliestMinutes = (effectiveDeadline - 120).coerceAtLeast(0)
            )
        }.getOrDefault(emptyList())
            .filter { it.arrivalMinutes <= effectiveDeadline }
            .sortedByDescending { it.departureMinutes }
            .take(6)
        // Connectors must reach "和歌山" by the latest bus departure minus the buffer. For example, a
        // bus at 500 with a buffer of 8 gives 492.
        val latestJrDeparture = busArrivals.maxOfOrNull { it.departureMinutes - interchangeBufferMinutes }
            ?: return emptyList()

        val jrConnectors = runCatching {
            transitApi.findConnectorRoutesArrivingBy(
                homeStation = query.homeStation,
                homeStationEndpoint = query.homeStationEndpoint,
                viaStations = query.viaStations,
                routePreference = query.routePreference,
                dateKey = query.dateKey,
                interchangeStation = "和歌山",
                latestArrivalMinutes = latestJrDeparture
            )
        }.getOrDefault(emptyList())
            .take(6)

        // Each connector pairs with up to two buses leaving at least the buffer after its arrival,
        // preferring waits of 45 minutes or less. The route gains a transfer step to "JR和歌山駅バス停"
        // and a bus step, with one transfer added.
        return jrConnectors.flatMap { connector ->
            busArrivals.filter { bus ->
                connector.arrivalMinutes + interchangeBufferMinutes <= bus.departureMinutes
            }.sortedBy { it.departureMinutes }
                .filter { bus -> bus.departureMinutes - connector.arrivalMinutes <= 45 }
                .ifEmpty {
                    // If every feasible bus waits longer than 45 minutes, those buses are used
                    // rather than dropping the connector.
                    busArrivals.filter { bus ->
                        connector.arrivalMinutes + interchangeBufferMinutes <= bus.departureMinutes
                    }.sortedBy { it.departureMinutes }
                }
                .take(2)
                .map { bus ->
                TransitRoutePreview(
                    departureMinutes = connector.departureMinutes,
                    arrivalMinutes = bus.arrivalMinutes,
                    durationMinutes = bus.arrivalMinutes - connector.departureMinutes,
                    transferCount = connector.transferCount + 1,
                    steps = connector.steps + TransitRouteStep(
                        mode = "transfer",
                        routeName = "乗換",
                        headsign = "",
                        from = connector.steps.lastOrNull()?.to.orEmpty().ifBlank { "JR和歌山" },
                        to = "JR和歌山駅バス停",
                        departureMinutes = connector.arrivalMinutes,
                        arrivalMinutes = bus.departureMinutes
                    ) + TransitRouteStep(
                        mode = "bus",
                        routeName = bus.routeName,
                        headsign = "和歌山大学",
                        from = "JR和歌山",
                        to = "和歌山大学",
                        departureMinutes = bus.departureMinutes,
                        arrivalMinutes = bus.arrivalMinutes
                    ),
                    confidence = "${connector.confidence}+official-wakayama-bus-gtfs",
                    boardingDepartureMinutes = connector.boardingDepartureMinutes ?: connector.departureMinutes,
                    boardingArrivalMinutes = bus.arrivalMinutes,
                    boardingFrom = connector.boardingFrom,
                    boardingTo = "和歌山大学",
                    boardingRouteName = connector.boardingRouteName
                )
                }
        }
    }

    /**
     * Finds the legs from a campus-side stop to the home station. The origin is either the station
     * reached on foot or a bus destination. There are three cases: a JR-hub origin uses
     * transitApi, a home station on the official rail search goes straight there, and anything
     * else goes through interchanges.
     */
    private fun stationReturnConnections(
        query: AndroidRoutePlanQuery,
        originStation: String,
        earliestDeparture: Int
    ): List<TransitRoutePreview> {
        val destinationIsNankai = NankaiStationMaster.isNankaiSelection(
            name = query.homeStation,
            endpoint = query.homeStationEndpoint,
            boardingNankaiStation = query.boardingNankaiStation
        )
        val preferredInterchange = resolveRequestedNankaiInterchange(
            boardingNankaiStation = query.boardingNankaiStation,
            viaStations = query.viaStations
        )
        val isTremlDestination = query.destinationStation.normalizeHubName() in setOf("和歌山", "JR和歌山")
        val origin = originStation.normalizeHubName()
        val isJrConnector = origin in setOf("和歌山", "JR和歌山")

        // For a JR-hub origin, the connector search starts after a walking buffer of at least five
        // minutes. For example, a bus arriving at 1040 with transferWalkMinutes 3 searches from
        // 1045.
        if (isJrConnector) {
            // 和歌山発の帰路は JR 接続のみで、南海経由の指定があれば候補を出さない
            if (destinationIsNankai || (preferredInterchange != null && !isTremlDestination)) {
                return emptyList()
            }
            return runCatching {
                transitApi.findConnectorRoutesDepartingAfter(
                    homeStation = query.homeStation,
                    homeStationEndpoint = query.homeStationEndpoint,
                    viaStations = query.viaStations,
                    routePreference = query.routePreference,
                    dateKey = query.dateKey,
                    interchangeStation = "和歌山",
                    earliestDepartureMinutes = earliestDeparture + query.transferWalkMinutes.coerceAtLeast(5)
                )
            }.getOrDefault(emptyList())
        }
        // When the home station itself qualifies as a NankaiStationMaster selection, a single
        // DEPARTURE search to it replaces interchange pairing.
        if (destinationIsNankai) {
            return findOfficialNankaiDepartingAfter(
                dateKey = query.dateKey,
                originStation = originStation,
                destinationStation = query.homeStation,
                earliestDepartureMinutes = earliestDeparture,
                preference = query.routePreference
            )
        }

        // Return transfers get at least eight minutes. Larger transferWalkMinutes values are kept
        // as they are.
        val interchangeBufferMinutes = query.transferWalkMinutes
            .coerceAtLeast(8)
        val interchangeTargets = if (preferredInterchange != null) {
            listOf(preferredInterchange)
        } else {
            listOf("新今宮", "天下茶屋", "なんば", "羽衣")
        }
        return searchReturnInterchanges(
            query = query,
            originStation = originStation,
            earliestDeparture = earliestDeparture,
            interchangeBufferMinutes = interchangeBufferMinutes,
            interchanges = interchangeTargets
        )
    }

    /**
     * A single interchange is searched inline without creating a pool. Several interchanges run in
     * parallel on at most four threads, with results merged in input order.
     */
    private fun searchReturnInterchanges(
        query: AndroidRoutePlanQuery,
        originStation: String,
        earliestDeparture: Int,
        interchangeBufferMinutes: Int,
        interchanges: List<String>
    ): List<TransitRoutePreview> {
        if (interchanges.isEmpty()) return emptyList()
        if (interchanges.size == 1) {
            return findReturnAtInterchange(query, originStation, earliestDeparture, interchangeBufferMinutes, interchanges.single())
        }
        val executor = Executors.newFixedThreadPool(minOf(4, interchanges.size))
        return try {
            interchanges.map { interchange ->
                executor.submit(Callable {
                    findReturnAtInterchange(query, originStation, earliestDeparture, interchangeBufferMinutes, interchange)
                })
            }.flatMap { future ->
                runCatching { future.get() }.getOrDefault(emptyList())
            }
        } finally {
            executor.shutdownNow()
        }
    }

    /**
     * Works forward from the stop. It takes the four earliest-arriving official legs to the
     * interchange, then connector legs home that leave after the earliest of those arrivals plus
     * the buffer, then pairs them.
     */
    private fun findReturnAtInterchange(
        query: AndroidRoutePlanQuery,
        originStation: String,
        earliestDeparture: Int,
        interchangeBufferMinutes: Int,
        interchange: String
    ): List<TransitRoutePreview> {
        val officialRoutes = findOfficialNankaiDepartingAfter(
            dateKey = query.dateKey,
            originStation = originStation,
            destinationStation = interchange,
            earliestDepartureMinutes = earliestDeparture,
            preference = query.routePreference
        ).take(4)
        // For example, official arrivals of 1060 and 1072 with a buffer of 8 start the connector
        // search at 1068. With no official legs, the method returns empty before any connector
        // call.
        val earliestConnectorArrival = officialRoutes
            .minOfOrNull { it.arrivalMinutes + interchangeBufferMinutes }
            ?: return emptyList()
        val connectorVias = filterInterchangeFromVia(query.viaStations, interchange)
        val connectors = NankaiStationMaster.connectorStationNames(interchange)
            .flatMap { connector ->
                runCatching {
                    transitApi.findConnectorRoutesDepartingAfter(
                        homeStation = query.homeStation,
                        homeStationEndpoint = query.homeStationEndpoint,
                        viaStations = connectorVias,
                        routePreference = query.routePreference,
                        dateKey = query.dateKey,
                        interchangeStation = connector,
                        earliestDepartureMinutes = earliestConnectorArrival
                    )
                }.getOrDefault(emptyList())
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .take(4)

        // Each official leg takes the first two connectors, in returned order, that depart at
        // least the buffer after its arrival. Boarding start fields come from the official leg,
        // and the boarding end comes from the connector.
        return officialRoutes.flatMap { official ->
            connectors.filter { connector ->
                connector.departureMinutes >= official.arrivalMinutes + interchangeBufferMinutes
            }.take(2).map { connector ->
                TransitRoutePreview(
                    departureMinutes = official.departureMinutes,
                    arrivalMinutes = connector.arrivalMinutes,
                    durationMinutes = connector.arrivalMinutes - official.departureMinutes,
                    transferCount = official.transferCount + connector.transferCount + 1,
                    steps = official.steps + TransitRouteStep(
                        mode = "transfer",
                        routeName = "乗換",
                        headsign = "",
                        from = interchange,
                        to = connector.steps.firstOrNull()?.from.orEmpty().ifBlank { interchange },
                        departureMinutes = official.arrivalMinutes,
                        arrivalMinutes = connector.departureMinutes
                    ) + connector.steps,
                    confidence = "official-nankai-journey-search+${connector.confidence}",
                    boardingDepartureMinutes = official.boardingDepartureMinutes,
                    boardingArrivalMinutes = connector.boardingArrivalMinutes ?: connector.arrivalMinutes,
                    boardingFrom = official.boardingFrom,
                    boardingTo = connector.boardingTo,
                    boardingRouteName = official.boardingRouteName
                )
            }
        }
    }

    /**
     * Prefixes a walk or bus step to a station connection. Departure becomes the campus departure,
     * the added step counts as one more transfer, and bus-first routes take the bus GTFS
     * confidence tag.
     */
    private fun combineReturn(
        firstStep: TransitRouteStep,
        connection: TransitRoutePreview,
        campusDepartureMinutes: Int
    ): TransitRoutePreview {
        return TransitRoutePreview(
            departureMinutes = campusDepartureMinutes,
            arrivalMinutes = connection.arrivalMinutes,
            durationMinutes = connection.arrivalMinutes - campusDepartureMinutes,
            transferCount = connection.transferCount + 1,
            steps = listOf(firstStep) + connection.steps,
            confidence = if (firstStep.mode == "bus") "official-wakayama-bus-gtfs" else connection.confidence,
            boardingDepartureMinutes = connection.boardingDepartureMinutes,
            boardingArrivalMinutes = connection.boardingArrivalMinutes,
            boardingFrom = connection.boardingFrom,
            boardingTo = connection.boardingTo,
            boardingRouteName = connection.boardingRouteName
        )
    }
}


/**
 * 授業開始に間に合う候補から「おすすめ」「最速」「安全」を選んで表示する。
 * 同じ便になった候補は先のものだけを残す。
 * 前送り（earlierStepCount / earlierDeadlineMinute）の指定があるときは、
 * 条件内で最も遅く駅に着く便を1件だけ返す。
 */
internal fun androidTransitDisplayChoices(
    routes: List<TransitRoutePreview>,
    classStartMinutes: Int,
    campusWalkMinutes: Int,
    earlierDeadlineMinute: Int? = null,
    latestDepartureMinute: Int? = null,
    earlierStepCount: Int = 0,
): List<AndroidTransitChoice> {
    // Nothing to rank, so no choices are shown.
    if (routes.isEmpty()) return emptyList()
    // Minutes to spare before class. The walk is added unless the route already ends at the
    // campus. For example, class 540, station arrival 515 and a 15-minute walk give a margin of
    // 10.
    fun marginOf(route: TransitRoutePreview): Int =
        classStartMinutes - (route.arrivalMinutes + if (route.arrivesAtCampus()) 0 else campusWalkMinutes)

    if (earlierStepCount > 0 || earlierDeadlineMinute != null) {
        // 前送り指定があるときは、駅到着と駅乗車の上限内でより早い便を探す。
        val candidates = routes
            .filter { route ->
                marginOf(route) >= 0
                    && (earlierDeadlineMinute == null
                        || (route.stationArrivalBeforeCampusAccess() ?: route.arrivalMinutes)
                            <= earlierDeadlineMinute)
                    && (latestDepartureMinute == null
                        || (route.boardingDepartureMinutes ?: route.departureMinutes)
                            <= latestDepartureMinute)
            }
            .let(::pruneDominatedOutboundRoutes)
        // Picks the latest station arrival, then the latest boarding. Because this is a max, the
        // descending ties make fewer transfers and then shorter duration win.
        val route = candidates.maxWithOrNull(
            compareBy<TransitRoutePreview> {
                it.stationArrivalBeforeCampusAccess() ?: it.arrivalMinutes
            }.thenBy {
                it.boardingDepartureMinutes ?: it.departureMinutes
            }.thenByDescending { it.transferCount }.thenByDescending { it.durationMinutes }
        ) ?: return emptyList()
        // The label shows the step count only when one was given. A deadline alone yields "早い便".
        val stepText = if (earlierStepCount > 0) "${earlierStepCount}本早い便" else "早い便"
        return listOf(AndroidTransitChoice(stepText, choiceNote(marginOf(route), route.durationMinutes, allowEarly = true), route))
    }

    // The pool keeps margins from 0 to 75, prunes dominated routes, then narrows to margins of at
    // most 45 when any exist. For example, margins of 5, 30 and 60 leave 5 and 30, while 50 and 70
    // stay as they are.
    val pool = routes
        .filter { marginOf(it) in 0..75 }
        .let(::pruneDominatedOutboundRoutes)
        .takeIf { it.isNotEmpty() }
        ?.let { reasonable -> reasonable.filter { marginOf(it) <= 45 }.takeIf { it.isNotEmpty() } ?: reasonable }
        ?: return emptyList()

    val fast = pool.minWith(
        compareBy<TransitRoutePreview> { it.durationMinutes }
            // 同じ所要分なら遅い出発を優先する。
            .thenByDescending { it.departureMinutes }
            .thenBy { it.arrivalMinutes }
    )
    // The score aims for a 15-minute margin. Each minute short costs 3, each minute over costs 1,
    // and each transfer costs 8. For example, duration 40, margin 10 and one transfer scores 63,
    // while duration 45, margin 20 and no transfers scores 50 and wins.
    val recommended = pool.minWith(
        compareBy<TransitRoutePreview> {
            val margin = marginOf(it)
            it.durationMinutes +
                (15 - margin).coerceAtLeast(0) * 3 +
                (margin - 15).coerceAtLeast(0) +
                it.transferCount * 8
        }.thenBy { kotlin.math.abs(marginOf(it) - 15) }
            .thenBy { it.transferCount }.thenBy { it.durationMinutes }
    )
    // The score aims for a 30-minute margin at 2 per minute off, and each transfer costs 20. For
    // example, duration 40, margin 30 and one transfer scores 60, beating duration 35, margin 15
    // and no transfers at 65.
    val safest = pool.minWith(
        compareBy<TransitRoutePreview> {
            it.durationMinutes +
                kotlin.math.abs(marginOf(it) - 30) * 2 +
                it.transferCount * 20
        }.thenBy { it.transferCount }
            .thenBy { it.durationMinutes }
    )

    // distinctBy keeps the first label for a rail journey, so when the fastest route is the
    // recommended train, only "おすすめ" is shown. The result holds one to three choices.
    return listOf(
        AndroidTransitChoice("おすすめ", choiceNote(marginOf(recommended), recommended.durationMinutes), recommended),
        AndroidTransitChoice("最速", choiceNote(marginOf(fast), fast.durationMinutes), fast),
        AndroidTransitChoice("安全", choiceNote(marginOf(safest), safest.durationMinutes), safest),
    ).distinctBy { it.route.androidRailJourneyKey() }
}

/**
 * 出発が同じか遅く、駅到着が同じか早く、乗換も同じか少ない別候補に劣る便を除く。
 * 末尾がキャンパスバスかどうかが同じ候補同士でだけ比べる。
 */
internal fun pruneDominatedOutboundRoutes(
    routes: List<TransitRoutePreview>,
): List<TransitRoutePreview> {
    // Compares every pair, so the cost grows with the square of the list size. Only routes that
    // are worse on at least one of departure, station arrival or transfer count are removed, so
    // exact ties all remain.
    if (routes.size <= 1) return routes
    fun departure(route: TransitRoutePreview): Int = route.boardingDepartureMinutes ?: route.departureMinutes
    fun arrival(route: TransitRoutePreview): Int = route.stationArrivalBeforeCampusAccess() ?: route.arrivalMinutes
    fun lastBus(route: TransitRoutePreview): Boolean = route.steps.lastOrNull()?.isCampusBusStep == true
    // For example, A departing 480 and B departing 485, both arriving 530 with one transfer and
    // the same last-bus status, removes A.
    return routes.filter { route ->
        routes.none { other ->
            other !== route
                && lastBus(other) == lastBus(route)
                && departure(other) >= departure(route)
                && arrival(other) <= arrival(route)
                && other.transferCount <= route.transferCount
                && (departure(other) > departure(route)
                    || arrival(other) < arrival(route)
                    || other.transferCount < route.transferCount)
        }
    }
}

/**
 * The checks run in order: late first, then too early (skipped when allowEarly), then tight under
 * 10. For example, a margin of 5 gives "攻め", and a margin of 70 with allowEarly gives the plain
 * note.
 */
private fun choiceNote(marginMinutes: Int, durationMinutes: Int, allowEarly: Boolean = false): String = when {
    marginMinutes < 0 -> "所要${durationMinutes}分 / 授業に${-marginMinutes}分遅れる可能性"
    marginMinutes >= 60 && !allowEarly -> "所要${durationMinutes}分 / 余裕${marginMinutes}分（早すぎ）"
    marginMinutes < 10 -> "所要${durationMinutes}分 / 余裕${marginMinutes}分（攻め）"
    else -> "所要${durationMinutes}分 / 余裕${marginMinutes}分"
}

/**
 * 次の「もっと早く」検索の上限として、駅到着と駅乗車のそれぞれ1分前を返す。
 * どちらかが1分以下なら null。
 */
internal fun TransitRoutePreview.nextEarlierBounds(): Pair<Int, Int>? {
    // For example, boarding at 480 and station arrival at 530 returns (529, 479), with arrival
    // first in the pair.
    val boarding = boardingDepartureMinutes ?: departureMinutes
    val arrival = stationArrivalBeforeCampusAccess() ?: arrivalMinutes
    if (boarding <= 1 || arrival <= 1) return null
    return (arrival - 1).coerceAtLeast(0) to (boarding - 1).coerceAtLeast(0)
}

/**
 * 経路の末尾に、駅からキャンパスまでの区間（徒歩またはバス）を付けた行程を作る。
 */
internal fun buildOutboundCampusTimelineSteps(
    route: TransitRoutePreview,
    comparisons: List<AndroidCampusAccessComparison>,
    preferBus: Boolean,
    campusWalkMinutes: Int,
): List<TransitRouteStep> {
    // With no comparison data, a route already at the campus is returned unchanged. Otherwise a
    // walk of campusWalkMinutes is appended from the last stop, starting at the station arrival.
    if (comparisons.isEmpty()) {
        if (route.arrivesAtCampus()) return route.steps
        val stationName = route.steps.lastOrNull()?.to?.takeIf { it.isNotBlank() } ?: "最寄り駅"
        val stationArrival = route.stationArrivalBeforeCampusAccess() ?: route.arrivalMinutes
        return route.steps + TransitRouteStep(
            "walk",
            "徒歩（約${campusWalkMinutes}分）",
            "",
            "和歌山大学",
            stationName,
            "和歌山大学",
            stationArrival,
            stationArrival + campusWalkMinutes,
        )
    }
    // Expects both a WALK and a BUS entry, as androidCampusAccessComparisons returns. first throws
    // NoSuchElementException when one is missing.
    val walk = comparisons.first { it.mode == AndroidCampusAccessMode.WALK }
    val bus = comparisons.first { it.mode == AndroidCampusAccessMode.BUS }
    // The bus leg is used only when preferred and both bus times are known. Otherwise the walk leg
    // is shown.
    val selectedBus = preferBus && bus.departureMinutes != null && bus.campusArrivalMinutes != null
    val timelineSteps = route.steps.filterNot { step ->
        // 比較結果で選び直すキャンパス前区間は常に一本だけ表示する。
        step.isCampusBusStep
    }
    val lastMile = if (selectedBus) {
        // The !! holds because selectedBus checked departureMinutes. For example, a station
        // arrival of 530 and a bus at 538 show "待ち8分".
        val waitingMinutes = (bus.departureMinutes!! - bus.stationArrivalMinutes).coerceAtLeast(0)
        TransitRouteStep(
            "bus",
            bus.routeName.ifBlank { "和歌山バス" },
            if (waitingMinutes > 0) "バス（待ち${waitingMinutes}分）" else "バス",
            "和歌山大学",
            "和歌山大学前",
            "和歌山大学",
            bus.departureMinutes,
            bus.campusArrivalMinutes,
        )
    } else {
        // The walk end falls back to the station arrival plus campusWalkMinutes when the
        // comparison has no campus arrival.
        TransitRouteStep(
            "walk",
            "徒歩（約${campusWalkMinutes}分）",
            "",
            "和歌山大学",
            "和歌山大学前",
            "和歌山大学",
            walk.stationArrivalMinutes,
            walk.campusArrivalMinutes ?: (walk.stationArrivalMinutes + campusWalkMinutes),
        )
    }
    return timelineSteps + lastMile
}

/**
 * Compares walking and taking the earliest bus from "和歌山大学前" for the selected route. It returns
 * empty unless the route's last hub is that stop, either as the origin of a campus bus or as the
 * destination of the last step.
 */
internal fun androidCampusAccessComparisons(
    selectedRoute: TransitRoutePreview,
    allRoutes: List<TransitRoutePreview>,
    classStartMinutes: Int,
    campusWalkMinutes: Int,
): List<AndroidCampusAccessComparison> {
    val finalStep = selectedRoute.steps.lastOrNull()
    val lastHub = if (finalStep?.isCampusBusStep == true) finalStep.from else finalStep?.to
    if (lastHub.orEmpty().normalizeHubName() != "和歌山大学前") return emptyList()
    // With a campus bus at the end, the station arrival is the previous step's arrival, or the bus
    // departure when the bus is the only step.
    val stationArrival = if (finalStep?.isCampusBusStep == true) {
        selectedRoute.steps.dropLast(1).lastOrNull()?.arrivalMinutes ?: finalStep.departureMinutes
    } else finalStep?.arrivalMinutes ?: selectedRoute.arrivalMinutes
    if (stationArrival == null) return emptyList()
    val selectedTripKey = selectedRoute.androidRailJourneyKey()
    // Candidate buses come from routes sharing the selected rail journey key, leave "和歌山大学前" no
    // earlier than the station arrival, and the earliest arrival wins.
    val earliestBus = allRoutes
        .asSequence()
        .filter { it.androidRailJourneyKey() == selectedTripKey }
        .mapNotNull { it.steps.lastOrNull() }
        .filter { it.isCampusBusStep }
        .filter { it.from.normalizeHubName() == "和歌山大学前" }
        .filter { (it.departureMinutes ?: Int.MIN_VALUE) >= stationArrival }
        .minByOrNull { it.arrivalMinutes ?: Int.MAX_VALUE }
    // For example, class 540, station arrival 515 and a 15-minute walk give the walk entry a
    // margin of 10. The bus entry's times and margin stay null when no bus was found.
    return listOf(
        AndroidCampusAccessComparison(
            mode = AndroidCampusAccessMode.WALK,
            stationArrivalMinutes = stationArrival,
            departureMinutes = stationArrival,
            campusArrivalMinutes = stationArrival + campusWalkMinutes,
            classMarginMinutes = classStartMinutes - stationArrival - campusWalkMinutes,
        ),
        AndroidCampusAccessComparison(
            mode = AndroidCampusAccessMode.BUS,
            stationArrivalMinutes = stationArrival,
            departureMinutes = earliestBus?.departureMinutes,
            campusArrivalMinutes = earliestBus?.arrivalMinutes,
            classMarginMinutes = earliestBus?.arrivalMinutes?.let { classStartMinutes - it },
            routeName = earliestBus?.routeName ?: "",
        ),
    )
}

/**
 * 入力駅名を南海本線の駅名へ正規化する。
 * 駅マスタにない難波系の別名は「なんば」へ寄せ、それ以外は null を返す。
 */
internal fun resolveNankaiMainLineAlias(value: String): String? {
    // Trailing "駅" is removed before spaces, so "なんば 駅" still reduces to "なんば". The station master
    // is consulted before the alias table.
    val compact = value
        .trim()
        .removeSuffix("駅")
        .replace(" ", "")
        .replace("　", "")
    if (compact.isBlank()) return null
    NankaiStationMaster.find(compact)?.let { return it.name }
    return when (compact) {
        "大阪難波", "JR難波", "難波", "なんば", "南海難波", "南海なんば" -> "なんば"
        else -> null
    }
}

/**
 * 乗車駅、次に経由駅を順に見て、最初に南海本線の駅と解決できたものを返す。
 */
internal fun resolveRequestedNankaiInterchange(
    boardingNankaiStation: String,
    viaStations: String = "",
): String? {
    // The boarding station wins over every via entry. Via entries are split on ",", "、" and "/",
    // and the first one that resolves is returned.
    resolveNankaiMainLineAlias(boardingNankaiStation)?.let { return it }
    viaStations
        .split(",", "、", "/")
        .map(String::trim)
        .filter(String::isNotBlank)
        .forEach { candidate ->
            resolveNankaiMainLineAlias(candidate)?.let { return it }
        }
    return null
}

/** 経由駅の一覧から、選択中の乗換駅と同じ駅を外す。 */
internal fun filterInterchangeFromVia(
    viaStations: String,
    interchange: String,
): String {
    // An entry is removed when it resolves to the same name or matches after dropping "駅". For
    // example, vias "なんば駅、堺" with interchange "なんば" give "堺". Survivors are rejoined with ",".
    val target = resolveNankaiMainLineAlias(interchange) ?: interchange.trim().removeSuffix("駅")
    return viaStations
        .split(",", "、", "/")
        .map(String::trim)
        .filter(String::isNotBlank)
        .filterNot { station ->
            (resolveNankaiMainLineAlias(station) == target) || station.removeSuffix("駅") == target
        }
        .joinToString(",")
}

internal fun TransitRoutePreview.arrivesAtCampus(): Boolean =
    steps.lastOrNull()?.to?.normalizeHubName() == "和歌山大学"

/**
 * For example, steps [rail arriving at 525, campus bus 530–545] give 525. Without a campus bus,
 * the last step's arrival is used, falling back to the route arrival.
 */
internal fun TransitRoutePreview.stationArrivalBeforeCampusAccess(): Int? {
    val finalStep = steps.lastOrNull()
    if (finalStep?.isCampusBusStep == true) {
        return steps.dropLast(1).lastOrNull()?.arrivalMinutes ?: finalStep.departureMinutes
    }
    return finalStep?.arrivalMinutes ?: arrivalMinutes
}

/**
 * Any bus step whose destination normalizes to "和歌山大学" counts, whatever its origin.
 */
internal val TransitRouteStep.isCampusBusStep: Boolean
    get() = mode == "bus" && to.normalizeHubName() == "和歌山大学"

private fun TransitRoutePreview.androidRailJourneyKey(): String {
    // 和歌山大学行きのバスの有無だけで同じ電車を別便に見せないため、末尾のキャンパスバスは比較から除く。
    val railSteps = if (steps.lastOrNull()?.isCampusBusStep == true) steps.dropLast(1) else steps
    // For example, boarding at 480 with one rail step from A to B between 480 and 525 gives
    // "480|rail:A>B@480-525|".
    return buildString {
        append(boardingDepartureMinutes ?: departureMinutes)
        append('|')
        for (step in railSteps) {
            append(step.mode)
            append(':')
            append(step.from)
            append('>')
            append(step.to)
            append('@')
            append(step.departureMinutes)
            append('-')
            append(step.arrivalMinutes)
            append('|')
        }
    }
}

/**
 * Removes half-width and full-width spaces and maps full-width letters to ASCII by the standard
 * 0xFEE0 offset, leaving full-width digits as they are. It then strips one "駅西口" and one "駅". For
 * example, "ＪＲ和歌山 駅" becomes "JR和歌山".
 */
internal fun String.normalizeHubName(): String = buildString(length) {
    for (char in this@normalizeHubName.trim()) {
        when (char) {
            ' ', '　' -> Unit
            // 全角英字を半角に寄せる。
            in 'Ａ'..'Ｚ', in 'ａ'..'ｚ' -> append((char.code - 0xFEE0).toChar())
            else -> append(char)
        }
    }
}.removeSuffix("駅西口").removeSuffix("駅")
