package com.example.wakayamaportal.transit

import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Plans routes to and from campus. When busGtfs is null, every bus leg is skipped, and return
 * trips can only start with the walk.
 */
class AndroidCampusRoutePlanner(
    private val transitApi: AndroidTransitApiService = AndroidTransitApiService(),
    private val nankaiSearch: NankaiOfficialJourneySearch = NankaiOfficialJourneySearch(),
    private val busGtfs: WakayamaBusGtfsService? = null
) {
    fun findOutboundRoutes(query: AndroidRoutePlanQuery): List<TransitRoutePreview> {
        // An explicit search deadline overrides the target minute as the latest allowed arrival.
        val effectiveDeadline = query.searchDeadlineMinute ?: query.targetMinute
        val directBusOrigin = directBusOriginStation(query)
        val directRoutes = when {
            directBusOrigin != null -> findDirectBusRoutes(directBusOrigin, query.dateKey, effectiveDeadline)
            NankaiStationMaster.isNankaiSelection(
                originStation = query.homeStation,
                endpoint = query.homeStationEndpoint,
                connectorStation = query.boardingNankaiStation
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
        // Boarding time is preferred over departure for the latest-departure check. A null limit
        // means no departure cap.
        val allowedRoutes = directRoutes
            .filter { route ->
                val boardingTime = route.boardingDepartureMinutes ?: route.departureMinutes
                route.arrivalMinutes <= effectiveDeadline &&
                    (query.latestDepartureMinute == null || boardingTime <= query.latestDepartureMinute)
            }
        val extensionRoutes = busGtfs
            ?.let { service ->
                allowedRoutes.flatMap { route ->
                    val lastTo = route.steps.lastOrNull()?.to?.normalizeHubName()
                    // A route already ending at the university needs no bus leg. Only the others
                    // are extended by a bus from their last stop.
                    if (lastTo == "和歌山大学") {
                        emptyList()
                    } else {
                        // If the last step has no usable stop name, the bus search starts from the
                        // query destination instead.
                        val busOrigin = route.steps.lastOrNull()?.to?.takeIf { it.isNotBlank() }
                            ?: query.destinationStation
                        runCatching {
                            // Buses are searched from the rail arrival minute with no transfer
                            // buffer. A failed search adds nothing, and at most three buses extend
                            // each route.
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

        return (allowedRoutes + extensionRoutes)
            .distinctBy {
                // distinctBy keeps the first occurrence, so a plain route wins over an extension
                // that shares its boarding time, arrival, and last leg.
                listOf(
                    it.boardingDepartureMinutes ?: it.departureMinutes,
                    it.arrivalMinutes,
                    it.steps.lastOrNull()?.mode.orEmpty(),
                    it.steps.lastOrNull()?.from.orEmpty()
                )
            }
    }

    fun findReturnRoutes(query: AndroidRoutePlanQuery): List<TransitRoutePreview> {
        val campusDeparture = query.targetMinute
        val destination = query.destinationStation.normalizeHubName()
        val walkRoutes = runCatching {
            // The walk option exists only when the destination is 和歌山大学前. Any failure inside falls
            // back to no walk routes.
            if (destination != "和歌山大学前") return@runCatching emptyList()
            // For example, leaving campus at 1080 with a 7-minute walk means connections are
            // searched from 1087.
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

        val preferredInterchange = resolveRequestedNankaiInterchange(
            boardingNankaiStation = query.boardingNankaiStation,
            viaStations = query.viaStations
        )
        val isDirectRail = destination in setOf("和歌山", "JR和歌山")
        val jrBusRoutes = busGtfs?.let { service ->
            runCatching {
                service.findTripsFromUniversity(query.dateKey, campusDeparture).flatMap { trip ->
                    val originStation = query.homeStation.normalizeHubName()
                    val busDestination = trip.destinationStation.normalizeHubName()
                    // For a JR Wakayama destination with no interchange requested, only buses
                    // ending at 和歌山 or JR和歌山 are kept.
                    if (isDirectRail && preferredInterchange == null && busDestination !in setOf("和歌山", "JR和歌山")) {
                        return@flatMap emptyList()
                    }
                    // When a Nankai interchange is requested for a non-JR destination, buses to JR
                    // Wakayama are skipped so the return goes via Nankai.
                    if (!isDirectRail && preferredInterchange != null &&
                        busDestination in setOf("和歌山", "JR和歌山")
                    ) {
                        return@flatMap emptyList()
                    }
                    // The 和歌山 stop is shown as JR和歌山 in the step.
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
                    // A bus that already ends at the home station becomes a bus-only route with
                    // zero transfers. JR和歌山 matches the 和歌山 stop, and 南海和歌山市 matches 和歌山市.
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
                    // Otherwise up to two onward connections are searched from where the bus
                    // arrives, starting at its arrival minute.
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

        // Drops any candidate leaving campus before the requested departure. The dedup key uses
        // the first step, so walk and bus variants with equal times stay distinct.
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
     * Returns the bus stop name to search from, or null when a direct bus does not apply. 南海和歌山市
     * only qualifies when the destination is also 和歌山市, and the JR names map to the 和歌山 stop.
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

    private fun findDirectBusRoutes(
        originStation: String,
        dateKey: String,
        classStartMinutes: Int
    ): List<TransitRoutePreview> {
        // Without a bus service there are no direct bus routes.
        val service = busGtfs ?: return emptyList()
        // 授業開始の120分前以降に出るバスを検索する
        val fromMinute = (classStartMinutes - 120).coerceAtLeast(0)
        // Keeps the six latest departures that still arrive by class start. A failed lookup yields
        // no routes.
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

    private fun findOfficialNankaiArrivingBy(
        dateKey: String,
        originStation: String,
        destinationStation: String,
        latestArrivalMinutes: Int,
        preference: String,
        extendedEarlierSearch: Boolean = false
    ): List<TransitRoutePreview> {
        // Several arrival targets widen the set of trains. For example, a deadline of 540 gives
        // 540, 525, 505 when extended, or 540, 520 otherwise. Near midnight the values clamp at 0
        // and distinct() drops the repeats, so 10 becomes [10, 0].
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
        return arrivalTargets.flatMap { arrivalTarget ->
            runCatching {
                nankaiSearch.search(
                    dateKey = dateKey,
                    originStation = originStation,
                    destinationStation = destinationStation,
                    minuteOfDay = arrivalTarget,
                    type = NankaiOfficialJourneySearchType.ARRIVAL
                )
            }.getOrDefault(emptyList())
        }
            .filter { route ->
                route.matchesOfficialPreference(preference) &&
                    route.steps.isNotEmpty() &&
                    route.arrivalMinutes <= latestArrivalMinutes &&
                    route.arrivalMinutes >= route.departureMinutes
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .sortedByDescending { it.departureMinutes }
    }

    private fun findOfficialNankaiDepartingAfter(
        dateKey: String,
        originStation: String,
        destinationStation: String,
        earliestDepartureMinutes: Int,
        preference: String
    ): List<TransitRoutePreview> {
        // Departure searches keep routes leaving at or after the earliest minute, sorted by
        // earliest arrival.
        return runCatching {
            nankaiSearch.search(
                dateKey = dateKey,
                originStation = originStation,
                destinationStation = destinationStation,
                minuteOfDay = earliestDepartureMinutes,
                type = NankaiOfficialJourneySearchType.DEPARTURE
            )
        }
            .getOrDefault(emptyList())
            .filter { route ->
                route.matchesOfficialPreference(preference) &&
                    route.steps.isNotEmpty() &&
                    route.departureMinutes >= earliestDepartureMinutes &&
                    route.arrivalMinutes >= route.departureMinutes
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .sortedBy { it.arrivalMinutes }
    }

    private fun findHybridOutboundRoutes(
        query: AndroidRoutePlanQuery,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        val preferredInterchange = resolveRequestedNankaiInterchange(
            boardingNankaiStation = query.boardingNankaiStation,
            viaStations = query.viaStations
        )
        val isTremlDestination = query.destinationStation.normalizeHubName() in setOf("和歌山", "JR和歌山")
        // Bus routes via JR Wakayama are tried when the destination is JR Wakayama or no
        // interchange is requested.
        val useBusRoutes = isTremlDestination || preferredInterchange == null
        // A JR destination with no requested interchange skips the Nankai interchange search. A
        // requested interchange is searched alone, and otherwise four default interchanges are
        // tried.
        val interchangeStations = when {
            isTremlDestination && preferredInterchange == null -> emptyList()
            preferredInterchange != null -> listOf(preferredInterchange)
            else -> listOf("新今宮", "天下茶屋", "なんば", "羽衣")
        }
        val routePatterns = buildList {
            if (useBusRoutes) {
                addAll(
                    runCatching { findJrWakayamaBusRoutes(query, effectiveDeadline) }
                        .getOrDefault(emptyList())
                )
            }
            addAll(searchInterchanges(query, interchangeStations, effectiveDeadline))
        }

        return routePatterns
            .distinctBy {
                // Routes with equal times and the same sequence of route names count as one.
                listOf(
                    it.departureMinutes,
                    it.arrivalMinutes,
                    it.steps.joinToString("|") { step -> step.routeName }
                )
            }
    }

    private fun searchInterchanges(
        query: AndroidRoutePlanQuery,
        interchanges: List<String>,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        if (interchanges.isEmpty()) return emptyList()
        // One task per interchange on up to four threads. A failed task contributes nothing, and
        // every future is awaited before the pool is shut down.
        val executor = Executors.newFixedThreadPool(minOf(4, interchanges.size))
        return try {
            interchanges.map { interchange ->
                executor.submit(Callable { findHybridAtInterchange(query, interchange, effectiveDeadline) })
            }.flatMap { future ->
                runCatching { future.get() }.getOrDefault(emptyList())
            }
        } finally {
            executor.shutdownNow()
        }
    }

    private fun findHybridAtInterchange(
        query: AndroidRoutePlanQuery,
        interchange: String,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        // A transfer walk of 0 or less falls back to 8 minutes, but a positive value below 8 is
        // used as is. The return path instead forces at least 8.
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
        // A connector must reach the interchange buffer minutes before the latest official
        // departure. For example, a departure at 500 with an 8-minute buffer means arriving by
        // 492. With no official routes there is nothing to connect to, so the result is empty.
        val latestConnectorDeparture = officialRoutes
            .maxOfOrNull { it.departureMinutes - interchangeBufferMinutes }
            ?: return emptyList()
        val connectorVias = filterInterchangeFromVia(query.viaStations, interchange)
        val connectors = NankaiStationMaster.connectorStationNames(interchange)
            .flatMap { connector ->
                runCatching {
                    transitApi.findConnectorRoutesArrivingBy(
                        originStation = query.homeStation,
                        originEndpoint = query.homeStationEndpoint,
                        viaStations = connectorVias,
                        routePreference = query.routePreference,
                        dateKey = query.dateKey,
                        connectorStation = connector,
                        latestArrivalMinutes = latestConnectorDeparture
                    )
                }.getOrDefault(emptyList())
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .take(6)

        // Each connector is paired with at most two official trains it can reach after the buffer,
        // earliest first. Trains with a wait over 60 minutes are dropped, unless none remain, in
        // which case any reachable train is used. The interchange adds one transfer.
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

    private fun findJrWakayamaBusRoutes(
        query: AndroidRoutePlanQuery,
        effectiveDeadline: Int
    ): List<TransitRoutePreview> {
        // Without a bus service there are no JR-plus-bus routes.
        val service = busGtfs ?: return emptyList()
        val interchangeBufferMinutes = query.transferWalkMinutes
            .takeIf { it > 0 }
            ?: 8
        val busArrivals = runCatching {
            service.findTripsToUniversity(
                dateKey = query.dateKey,
                originStation = "和歌山",
                fromMinute = (effectiveDeadline - 120).coerceAtLeast(0)
            )
        }.getOrDefault(emptyList())
            .filter { it.arrivalMinutes <= effectiveDeadline }
            .sortedByDescending { it.departureMinutes }
            .take(6)
        // For example, the latest bus leaves at 510 with the default 8-minute buffer, so the JR
        // connector must arrive by 502. With no buses there is no JR search at all.
        val latestJrDeparture = busArrivals.maxOfOrNull { it.departureMinutes - interchangeBufferMinutes }
            ?: return emptyList()

        val jrConnectors = runCatching {
            transitApi.findConnectorRoutesArrivingBy(
                originStation = query.homeStation,
                originEndpoint = query.homeStationEndpoint,
                viaStations = query.viaStations,
                routePreference = query.routePreference,
                dateKey = query.dateKey,
                connectorStation = "和歌山",
                latestArrivalMinutes = latestJrDeparture
            )
        }.getOrDefault(emptyList())
            .take(6)

        // Same pairing rule as the Nankai interchange, but with a 45-minute wait window. With no
        // bus inside 45 minutes, any reachable bus is kept, at most two per connector.
        return jrConnectors.flatMap { connector ->
            busArrivals.filter { bus ->
                connector.arrivalMinutes + interchangeBufferMinutes <= bus.departureMinutes
            }.sortedBy { it.departureMinutes }
                .filter { bus -> bus.departureMinutes - connector.arrivalMinutes <= 45 }
                .ifEmpty {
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

    private fun stationReturnConnections(
        query: AndroidRoutePlanQuery,
        originStation: String,
        earliestDeparture: Int
    ): List<TransitRoutePreview> {
        val destinationIsNankai = NankaiStationMaster.isNankaiSelection(
            originStation = query.homeStation,
            endpoint = query.homeStationEndpoint,
            connectorStation = query.boardingNankaiStation
        )
        val preferredInterchange = resolveRequestedNankaiInterchange(
            boardingNankaiStation = query.boardingNankaiStation,
            viaStations = query.viaStations
        )
        val isTremlDestination = query.destinationStation.normalizeHubName() in setOf("和歌山", "JR和歌山")
        val origin = originStation.normalizeHubName()
        val isJrConnector = origin in setOf("和歌山", "JR和歌山")

        if (isJrConnector) {
            // 和歌山発の帰路は JR 接続のみで、南海経由の指定があれば候補を出さない
            if (destinationIsNankai || (preferredInterchange != null && !isTremlDestination)) {
                return emptyList()
            }
            // A bus arriving at 1100 with a transfer walk under 5 searches JR trains from 1105.
            // Larger walk times are added unchanged.
            return runCatching {
                transitApi.findConnectorRoutesDepartingAfter(
                    originStation = query.homeStation,
                    originEndpoint = query.homeStationEndpoint,
                    viaStations = query.viaStations,
                    routePreference = query.routePreference,
                    dateKey = query.dateKey,
                    connectorStation = "和歌山",
                    earliestDepartureMinutes = earliestDeparture + query.transferWalkMinutes.coerceAtLeast(5)
                )
            }.getOrDefault(emptyList())
        }
        // For a Nankai home station the official search runs straight from the arrival station,
        // with no extra buffer.
        if (destinationIsNankai) {
            return findOfficialNankaiDepartingAfter(
                dateKey = query.dateKey,
                originStation = originStation,
                destinationStation = query.homeStation,
                earliestDepartureMinutes = earliestDeparture,
                preference = query.routePreference
            )
        }

        // Unlike the outbound buffer, this is never shorter than 8 minutes. A transfer walk of 3
        // gives 8.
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

    private fun searchReturnInterchanges(
        query: AndroidRoutePlanQuery,
        originStation: String,
        earliestDeparture: Int,
        interchangeBufferMinutes: Int,
        interchanges: List<String>
    ): List<TransitRoutePreview> {
        if (interchanges.isEmpty()) return emptyList()
        // A single interchange runs on the calling thread without a pool.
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
        // Connectors are searched from the earliest official arrival plus buffer. Each pairing
        // below still rechecks its own official arrival.
        val earliestConnectorArrival = officialRoutes
            .minOfOrNull { it.arrivalMinutes + interchangeBufferMinutes }
            ?: return emptyList()
        val connectorVias = filterInterchangeFromVia(query.viaStations, interchange)
        val connectors = NankaiStationMaster.connectorStationNames(interchange)
            .flatMap { connector ->
                runCatching {
                    transitApi.findConnectorRoutesDepartingAfter(
                        originStation = query.homeStation,
                        originEndpoint = query.homeStationEndpoint,
                        viaStations = connectorVias,
                        routePreference = query.routePreference,
                        dateKey = query.dateKey,
                        connectorStation = connector,
                        earliestDepartureMinutes = earliestConnectorArrival
                    )
                }.getOrDefault(emptyList())
            }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .take(4)

        // Each official train takes up to two connectors that leave at least buffer minutes after
        // it arrives, in the order the connector search returned them.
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
     * Adds one transfer for the first step. A bus first step sets the bus confidence tag, while
     * boarding details come from the connection.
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
