/*
 * Looks up station endpoints and public-transit itineraries from a remote JSON API and turns them
 * into route previews for trips to or from an interchange station. Every network call goes through
 * the injected fetchJson function, so tests can supply canned JSON. Station lookups expand a name
 * into variants with stationSearchQueries, merge the places returned for each variant, pick one
 * endpoint and store it in stationEndpointCache. Route searches build an ordered list of key/value
 * pairs and send it to the plan endpoint. Each option is then converted with toRoutePreview and
 * dropped if it lacks a transit leg, walks too long, misses the time bound or fails the
 * unverified-leg check. The companion holds stateless parsing, ranking and name-normalizing
 * helpers.
 */
package com.example.wakayamaportal.transit

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * fetchJson takes a full URL and returns the parsed body; the default performs a blocking HTTP
 * GET, so every public method here blocks the calling thread for as long as its requests take.
 */
class AndroidTransitApiService(
    private val fetchJson: (String) -> JSONObject = ::defaultFetchTransitJson
) {
    /**
     * Keys are normalized names, plain for suggestStation and prefixed with connector and the
     * counterpart feed for suggestConnectorStation; only successful lookups are stored, so a
     * failed name is looked up again next time, and two threads missing the same key may both
     * fetch before one write wins.
     */
    private val stationEndpointCache = ConcurrentHashMap<String, String>()

    /**
     * Returns up to limit station options for typed text. A remote failure for one query variant
     * contributes nothing instead of throwing, so the result may come entirely from
     * NankaiStationMaster's local suggestions.
     */
    fun searchStationSuggestions(query: String, limit: Int = 8): List<TransitStationOption> {
        val normalized = query.trim()
        if (normalized.isEmpty()) return emptyList()
        // Each variant costs one suggest request and one local lookup, so a name that expands to
        // several spellings multiplies the traffic.
        val queries = stationSearchQueries(normalized)
        val remote = queries.flatMap { candidate ->
            runCatching {
                parseStationSuggestions(
                    root = fetchJson("$BaseUrl/api/v1/places/suggest?q=${urlEncode(candidate)}&limit=${limit.coerceIn(1, 10)}"),
                    limit = limit,
                    query = candidate
                )
            }.getOrDefault(emptyList())
        }
        // mergeStationSuggestions puts the local list ahead of the remote one before
        // deduplicating, so a local option wins any collision.
        return mergeStationSuggestions(
            remote = remote,
            local = queries.flatMap { candidate -> NankaiStationMaster.stationSuggestions(candidate) },
            query = normalized,
            limit = limit
        )
    }

    /**
     * Finds home-to-interchange routes arriving no later than latestArrivalMinutes, counted in
     * minutes after midnight. Station resolution runs outside runCatching, so an unresolvable home
     * or interchange name throws IllegalStateException, whereas a failed route query just yields
     * no routes.
     */
    fun findConnectorRoutesArrivingBy(
        homeStation: String,
        homeStationEndpoint: String,
        viaStations: String,
        routePreference: String,
        dateKey: String,
        interchangeStation: String,
        latestArrivalMinutes: Int
    ): List<TransitRoutePreview> {
        val fromEndpoint = resolveHomeStation(homeStation, homeStationEndpoint)
        // The home endpoint's feed prefix is passed as the preferred feed, so an interchange stop
        // in the same feed ranks higher.
        val toEndpoint = suggestConnectorStation(interchangeStation, fromEndpoint)
        val via = connectorViaEndpoints(viaStations, interchangeStation)
        // Via pairs go after the fixed keys, one repeated via key per endpoint; the departure
        // retries below rewrite only time and type and keep the rest.
        val commonQuery = listOf(
            "from" to fromEndpoint,
            "to" to toEndpoint,
            "date" to dateKey,
            "time" to formatMinutes(latestArrivalMinutes),
            "type" to "arrival",
            "allowModes" to "rail,subway,bus",
            "numItineraries" to "6",
            "strategy" to strategy(routePreference)
        ) + via.map { viaEndpoint -> "via" to viaEndpoint }

        // toRoutePreview runs after getOrDefault, so an option missing journey timing throws a
        // JSONException out of this method instead of being skipped.
        val arrivalLimitedResults = runCatching { queryRouteOptions(commonQuery) }
            .getOrDefault(emptyList())
            .filter(::containsPublicTransit)
            .map { option -> toRoutePreview(option, homeStation) }
            .filter { it.arrivalMinutes <= latestArrivalMinutes }
            .filter(::isReasonableConnectorRoute)
            .filter { route -> !containsUnverifiedNankaiLeg(route) }

        // Unless an arrival search already lands within 45 minutes of the deadline,
        // also try departure searches started at several offsets before it.
        val departureConstrainedResults = if (
            arrivalLimitedResults.maxOfOrNull { it.arrivalMinutes }?.let { latestArrivalMinutes - it <= 45 } == true
        ) {
            // Reached when some route arrives 45 minutes or less before the deadline; with
            // deadline 540 (9:00) and a best arrival of 500, the gap is 40 and no retries run.
            // With no arrival results, maxOfOrNull is null, the comparison is false, and the
            // retries run.
            emptyList()
        } else {
            // Five departure searches start 90, 60, 40, 25 and 15 minutes before the deadline, for
            // example 7:30, 8:00, 8:20, 8:35 and 8:45 for a 9:00 deadline; a failing request
            // contributes nothing.
            listOf(90, 60, 40, 25, 15)
                .flatMap { backoffMinutes ->
                    runCatching {
                        // formatMinutes wraps below midnight without changing dateKey, so a
                        // deadline of 30 minus 90 asks for 23:00 on the same date.
                        queryRouteOptions(
                            commonQuery.map { pair ->
                                when (pair.first) {
                                    "time" -> pair.first to formatMinutes(latestArrivalMinutes - backoffMinutes)
                                    "type" -> pair.first to "departure"
                                    else -> pair
                                }
                            }
                        )
                    }.getOrDefault(emptyList())
                }
                .filter(::containsPublicTransit)
                .map { option -> toRoutePreview(option, homeStation) }
                .filter { it.arrivalMinutes <= latestArrivalMinutes }
                .filter(::isReasonableConnectorRoute)
                .filter { route -> !containsUnverifiedNankaiLeg(route) }
        }

        // Both lists may hold the same departure/arrival pair; filterPlausibleConnectorRoutes
        // removes those repeats and sets the final order.
        return filterPlausibleConnectorRoutes(
            routes = arrivalLimitedResults + departureConstrainedResults,
            latestArrivalMinutes = latestArrivalMinutes
        )
    }

    /**
     * Finds interchange-to-home routes leaving at or after earliestDepartureMinutes. Station
     * resolution can throw as in the arrive-by search, but unlike it there is a single query with
     * no retries.
     */
    fun findConnectorRoutesDepartingAfter(
        homeStation: String,
        homeStationEndpoint: String,
        viaStations: String,
        routePreference: String,
        dateKey: String,
        interchangeStation: String,
        earliestDepartureMinutes: Int
    ): List<TransitRoutePreview> {
        val returnStationEndpoint = resolveHomeStation(homeStation, homeStationEndpoint)
        // Here the home endpoint supplies the preferred feed for picking the interchange stop.
        val sourceEndpoint = suggestConnectorStation(
            query = interchangeStation,
            counterpartEndpoint = returnStationEndpoint
        )
        val viaEndpoints = connectorViaEndpoints(viaStations, interchangeStation)
        val query = listOf(
            "from" to sourceEndpoint,
            "to" to returnStationEndpoint,
            "date" to dateKey,
            "time" to formatMinutes(earliestDepartureMinutes),
            "type" to "departure",
            "allowModes" to "rail,subway,bus",
            "numItineraries" to "6",
            "strategy" to strategy(routePreference)
        ) + viaEndpoints.map { endpoint -> "via" to endpoint }

        // The interchange name is the preferred boarding station. distinctBy keeps the first
        // option for each departure/arrival pair, and the result is ordered by earliest arrival,
        // then earliest departure.
        return runCatching { queryRouteOptions(query) }
            .getOrDefault(emptyList())
            .filter(::containsPublicTransit)
            .map { option -> toRoutePreview(option, interchangeStation) }
            .filter { it.departureMinutes >= earliestDepartureMinutes }
            .filter(::isReasonableConnectorRoute)
            .filter { route -> !containsUnverifiedNankaiLeg(route) }
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
            .sortedWith(compareBy({ it.arrivalMinutes }, { it.departureMinutes }))
    }

    /**
     * Rejects previews that arrive before they depart or have no transit step, then limits
     * walking. Walk steps without both times, or with a negative duration, are ignored. Walks of
     * 20 and 30 minutes fail because the 50-minute total exceeds 45, while walks of 35 and 10 pass
     * at exactly 45.
     */
    internal fun isReasonableConnectorRoute(route: TransitRoutePreview): Boolean {
        if (route.arrivalMinutes < route.departureMinutes) return false
        if (route.steps.none(::isPublicTransit)) return false

        val walkMinutes = route.steps
            .filter { it.mode == "walk" }
            .mapNotNull { step ->
                val departure = step.departureMinutes ?: return@mapNotNull null
                val arrival = step.arrivalMinutes ?: return@mapNotNull null
                (arrival - departure).takeIf { it >= 0 }
            }
        val hasLongSingleWalk = walkMinutes.any { it > 35 }
        val hasExcessiveTotalWalk = walkMinutes.sum() > 45
        return !hasLongSingleWalk && !hasExcessiveTotalWalk
    }

    /**
     * Re-applies the arrival bound and the walk checks, so direct callers get them too, then keeps
     * the first route for each departure/arrival pair.
     */
    internal fun filterPlausibleConnectorRoutes(
        routes: List<TransitRoutePreview>,
        latestArrivalMinutes: Int
    ): List<TransitRoutePreview> {
        val withinArrivalLimit = routes.filter { it.arrivalMinutes <= latestArrivalMinutes }
        val reasonable = withinArrivalLimit.filter(::isReasonableConnectorRoute)
            .distinctBy { it.departureMinutes to it.arrivalMinutes }
        if (reasonable.isEmpty()) return emptyList()

        // With a deadline of 540, arrivals of 530, 470 and 440 keep only the first two, because
        // 440 is 100 minutes early; if every route is more than 90 minutes early, all reasonable
        // routes are kept.
        val nearLatestArrival = reasonable.filter { route ->
            latestArrivalMinutes - route.arrivalMinutes <= 90
        }
        // Latest arrival comes first, and among equal arrivals the shorter duration comes first.
        return (nearLatestArrival.ifEmpty { reasonable })
            .sortedWith(compareByDescending<TransitRoutePreview> { it.arrivalMinutes }
                .thenBy { it.durationMinutes })
    }

    /**
     * A non-blank stored endpoint is used as is after trimming; only a blank one triggers a name
     * lookup, which may make network calls and throw.
     */
    private fun resolveHomeStation(homeStation: String, homeStationEndpoint: String): String {
        return homeStationEndpoint.trim().ifBlank { suggestStation(homeStation) }
    }

    /**
     * Resolves a name to one endpoint and throws IllegalStateException carrying the query when no
     * station is selectable; a cached value skips all requests.
     */
    private fun suggestStation(query: String): String {
        val cacheKey = normalizeSuggestionName(query)
        return stationEndpointCache[cacheKey] ?: run {
            val mergedPlaces = JSONArray()
            // A variant whose request fails or whose response lacks a places array adds nothing.
            // The merged order follows the variant order, which matters because
            // selectStationEndpoint takes the first match.
            stationSearchQueries(query).forEach { candidate ->
                runCatching {
                    fetchJson("$BaseUrl/api/v1/places/suggest?q=${urlEncode(candidate)}&limit=10")
                        .optJSONArray("places")
                }.getOrNull()?.let { places ->
                    for (index in 0 until places.length()) {
                        places.optJSONObject(index)?.let(mergedPlaces::put)
                    }
                }
            }
            val merged = JSONObject().put("places", mergedPlaces)
            selectStationEndpoint(merged)?.also { endpoint ->
                stationEndpointCache[cacheKey] = endpoint
            } ?: throw IllegalStateException("$query が見つかりません。")
        }
    }

    /**
     * Works like suggestStation but ranks with selectConnectorStationEndpoint, which also favours
     * stations whose endpoint shares the counterpart's feed prefix.
     */
    private fun suggestConnectorStation(query: String, counterpartEndpoint: String): String {
        // The feed is the text before the first colon, such as abc for abc:123; geo endpoints give
        // an empty feed, and an endpoint with no colon gives the whole string.
        val counterpartFeed = counterpartEndpoint
            .substringBefore(":")
            .takeUnless { it == "geo" }
            .orEmpty()
        // Including the feed keeps separate entries when the same interchange is resolved against
        // counterparts in different feeds.
        val cacheKey = "connector:${normalizeSuggestionName(query)}:$counterpartFeed"
        return stationEndpointCache[cacheKey] ?: run {
            val mergedPlaces = JSONArray()
            stationSearchQueries(query).forEach { candidate ->
                runCatching {
                    fetchJson("$BaseUrl/api/v1/places/suggest?q=${urlEncode(candidate)}&limit=10")
                        .optJSONArray("places")
                }.getOrNull()?.let { places ->
                    for (index in 0 until places.length()) {
                        places.optJSONObject(index)?.let(mergedPlaces::put)
                    }
                }
            }
            val merged = JSONObject().put("places", mergedPlaces)
            selectConnectorStationEndpoint(merged, query, counterpartFeed)?.also { endpoint ->
                stationEndpointCache[cacheKey] = endpoint
            } ?: throw IllegalStateException("$query が見つかりません。")
        }
    }

    /**
     * Splits on comma, the Japanese comma and slash, and drops entries matching the interchange by
     * normalized name, by complex name, or by an equal non-null resolveNankaiMainLineAlias result.
     * take(3) runs before the lookups, so a failed lookup leaves fewer endpoints instead of trying
     * a fourth name.
     */
    private fun connectorViaEndpoints(viaStations: String, interchangeStation: String): List<String> {
        val interchange = normalizeSuggestionName(interchangeStation)
        val interchangeComplex = normalizeStationComplexName(interchangeStation)
        val interchangeLine = resolveNankaiMainLineAlias(interchangeStation)
        return viaStations
            .split(",", "、", "/")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { station ->
                val normalized = normalizeSuggestionName(station)
                normalized != interchange &&
                    normalizeStationComplexName(station) != interchangeComplex &&
                    (interchangeLine == null || resolveNankaiMainLineAlias(station) != interchangeLine)
            }
            .take(3)
            .mapNotNull { station -> runCatching { suggestStation(station) }.getOrNull() }
    }

    /**
     * Sends the pairs to the plan endpoint; a missing options array gives an empty list,
     * non-object entries are skipped, and fetchJson failures propagate to the caller's
     * runCatching.
     */
    private fun queryRouteOptions(query: List<Pair<String, String>>): List<JSONObject> {
        val array = fetchJson("$BaseUrl/api/v1/guidance/plan?${encode(query)}").optJSONArray("options")
            ?: return emptyList()
        return (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }
    }

    /**
     * Checks raw JSON before conversion: a leg counts when its kind is transit or its mode is
     * rail, subway, bus or tram; a missing journey or legs array gives false.
     */
    private fun containsPublicTransit(option: JSONObject): Boolean {
        val legs = option.optJSONObject("journey")?.optJSONArray("legs") ?: return false
        return (0 until legs.length())
            .mapNotNull { index -> legs.optJSONObject(index) }
            .any { leg ->
                leg.optString("kind") == "transit" ||
                    leg.optString("mode") in setOf("rail", "subway", "bus", "tram")
            }
    }

    /**
     * A step counts when its route name, with ASCII and full-width spaces removed, contains 南海, or
     * when it is an unnamed rail step whose two ends NankaiStationMaster reports as main-line
     * stations. Both route searches drop any preview with such a step.
     */
    private fun containsUnverifiedNankaiLeg(preview: TransitRoutePreview): Boolean {
        return preview.steps.any { step ->
            val normalizedRoute = step.routeName.replace(" ", "").replace("　", "")
            normalizedRoute.contains("南海") ||
                (
                    step.mode == "rail" &&
                        normalizedRoute.isBlank() &&
                        NankaiStationMaster.isMainLineStation(step.from) &&
                        NankaiStationMaster.isMainLineStation(step.to)
                    )
        }
    }

    /**
     * journey and its departureSecs, arrivalSecs and durationSecs are read with get methods and
     * throw JSONException when missing; transferCount and the legs use opt methods and default
     * instead.
     */
    private fun toRoutePreview(
        json: JSONObject,
        preferredBoardingStation: String
    ): TransitRoutePreview {
        val journey = json.getJSONObject("journey")
        val allSteps = journey.optJSONArray("legs")?.let { legs ->
            buildList {
                for (index in 0 until legs.length()) {
                    val leg = legs.optJSONObject(index) ?: continue
                    add(
                        TransitRouteStep(
                            mode = leg.optString("mode", leg.optString("kind")),
                            routeName = leg.optString("routeName"),
                            trainType = leg.optString("trainType").ifBlank {
                                leg.optString("serviceName").ifBlank {
                                    leg.optString("routeShortName")
                                }
                            },
                            headsign = leg.optString("headsign"),
                            from = leg.optJSONObject("from")?.optString("name").orEmpty(),
                            to = leg.optJSONObject("to")?.optString("name").orEmpty(),
                            departureMinutes = leg.optInt("departureSecs", -1).takeIf { it >= 0 }?.div(60),
                            arrivalMinutes = leg.optInt("arrivalSecs", -1).takeIf { it >= 0 }?.div(60)
                        )
                    )
                }
            }
        }.orEmpty().toList()
        // The first transit step boarding at a station whose name contains
        // preferredBoardingStation wins, then the first rail or subway step, then any transit
        // step. With none, the boarding times are null and the boarding names are empty.
        val boardingLeg = allSteps.filter(::isPublicTransit).let { transitLegs ->
            transitLegs.firstOrNull { leg ->
                preferredBoardingStation.isNotBlank() &&
                    leg.from.contains(preferredBoardingStation)
            } ?: transitLegs.firstOrNull { leg ->
                leg.mode == "rail" || leg.mode == "subway"
            } ?: transitLegs.firstOrNull()
        }
        // Integer division truncates, so a durationSecs of 1799 reports 29 minutes.
        return TransitRoutePreview(
            departureMinutes = journey.getInt("departureSecs") / 60,
            arrivalMinutes = journey.getInt("arrivalSecs") / 60,
            durationMinutes = journey.getInt("durationSecs") / 60,
            transferCount = journey.optInt("transferCount"),
            steps = allSteps,
            confidence = json.optString("confidence"),
            boardingDepartureMinutes = boardingLeg?.departureMinutes,
            boardingArrivalMinutes = boardingLeg?.arrivalMinutes,
            boardingFrom = boardingLeg?.from.orEmpty(),
            boardingTo = boardingLeg?.to.orEmpty(),
            boardingRouteName = boardingLeg?.routeName.orEmpty()
        )
    }

    /**
     * The transit mode also covers legs that had only a kind, because toRoutePreview fell back to
     * kind for the mode.
     */
    private fun isPublicTransit(step: TransitRouteStep) =
        step.mode in setOf("rail", "subway", "bus", "tram") || step.mode == "transit"

    /**
     * The first matching substring wins in this order, so text containing both 乗換 and 速 selects
     * fewestTransfers; anything unmatched, including blank text, gives balanced.
     */
    private fun strategy(preference: String): String = when {
        "乗換" in preference -> "fewestTransfers"
        "徒歩" in preference -> "shortestWalk"
        "運賃" in preference || "安" in preference -> "lowestFare"
        "速" in preference || "早" in preference -> "fastest"
        else -> "balanced"
    }

    /**
     * Keys and values are both encoded, pair order is kept, and repeated keys such as via stay
     * separate.
     */
    private fun encode(values: List<Pair<String, String>>): String =
        values.joinToString("&") { (key, value) -> "${urlEncode(key)}=${urlEncode(value)}" }

    /**
     * URLEncoder applies form encoding, so a space becomes a plus sign.
     */
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    /**
     * Wraps any value into one day and prints the hour unpadded: 485 gives 8:05, 1500 gives 1:00,
     * and -60 gives 23:00.
     */
    private fun formatMinutes(value: Int): String {
        val normalized = ((value % 1_440) + 1_440) % 1_440
        return "${normalized / 60}:${(normalized % 60).toString().padStart(2, '0')}"
    }

    companion object {
        private const val BaseUrl = "https://api.transit.example"
        /**
         * Compared against normalizeSuggestionName output, so entries must contain no spaces and
         * no trailing 駅.
         */
        private val NambaComplexNames = setOf(
            "なんば",
            "難波",
            "南海難波",
            "南海なんば",
            "大阪難波",
            "JR難波"
        )

        /**
         * A non-2xx status throws IllegalStateException carrying the code, and a body that is not
         * a JSON object throws JSONException. disconnect runs in finally on both paths, after the
         * body has been read fully as UTF-8.
         */
        internal fun defaultFetchTransitJson(url: String): JSONObject {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "PelbeNix Android Transit/1.0")
            try {
                // Reading responseCode sends the request, so an IOException from connecting or
                // timing out escapes from here.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(
                        "経路APIに接続できませんでした（HTTP ${connection.responseCode}）。"
                    )
                }
                return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    JSONObject(reader.readText())
                }
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Returns ordered distinct variants, or an empty list for a blank name. 難波駅 normalizes
         * into the complex set and gives 難波, なんば, 大阪難波, JR難波. A name like X駅 gives X then X駅, and
         * a name unchanged by normalization gives just itself.
         */
        internal fun stationSearchQueries(query: String): List<String> {
            val normalized = query.trim()
            val complexName = normalizeSuggestionName(normalized)
            if (complexName.isBlank()) return emptyList()
            return if (complexName in NambaComplexNames) {
                listOf(complexName, "なんば", "難波", "大阪難波", "JR難波").distinct()
            } else if (complexName != normalized) {
                listOf(complexName, normalized).distinct()
            } else {
                listOf(normalized)
            }
        }

        /**
         * Keeps station places with a non-blank name and an endpoint, using id when endpoint is
         * blank. detail falls back through feedName, description and nameKana to a fixed label.
         */
        internal fun parseStationSuggestions(
            root: JSONObject,
            limit: Int = 8,
            query: String = ""
        ): List<TransitStationOption> {
            val places = root.optJSONArray("places") ?: return emptyList()
            val candidates = (0 until places.length())
                .mapNotNull { index -> places.optJSONObject(index) }
                .filter { it.optString("kind") == "station" }
                .mapNotNull { place ->
                    val name = place.optString("name").trim()
                    if (name.isBlank()) return@mapNotNull null
                    val endpoint = place.optString("endpoint").ifBlank {
                        place.optString("id")
                    }.trim()
                    if (endpoint.isBlank()) return@mapNotNull null
                    val detail = place.optString("feedName").trim()
                        .ifBlank { place.optString("description").trim() }
                        .ifBlank { place.optString("nameKana").trim() }
                        .ifBlank { "鉄道駅" }
                    // feedBacked needs a feedId and a non-geo endpoint; it drives both the geo
                    // filter and the sort below.
                    Candidate(
                        option = TransitStationOption(
                            name = name,
                            detail = detail,
                            endpoint = endpoint
                        ),
                        normalizedName = normalizeSuggestionName(name),
                        feedBacked = place.optString("feedId").isNotBlank() &&
                            !endpoint.startsWith("geo:")
                    )
                }
            val feedBackedNames = candidates
                .filter { it.feedBacked }
                .map { it.normalizedName }
                .toHashSet()
            val normalizedQuery = normalizeSuggestionName(query)
            // A geo entry is dropped when a feed-backed entry has the same normalized name.
            // Sorting puts an exact query match first, then feed-backed entries, then names
            // without 駅 or 站, then shorter names. distinctBy runs after sorting, so the
            // best-ranked copy of each endpoint survives.
            return candidates
                .filterNot { it.option.endpoint.startsWith("geo:") && it.normalizedName in feedBackedNames }
                .sortedWith(
                    compareByDescending<Candidate> { candidate ->
                        normalizedQuery.isNotBlank() && candidate.normalizedName == normalizedQuery
                    }
                        .thenByDescending { it.feedBacked }
                        .thenBy { candidate ->
                            candidate.normalizedName.contains("駅") ||
                                candidate.normalizedName.contains("站")
                        }
                        .thenBy { it.option.name.length }
                )
                .distinctBy { it.option.endpoint }
                .map { it.option }
                .take(limit.coerceAtLeast(1))
        }

        /**
         * Drops every geo endpoint, then deduplicates on complex name plus feed prefix, treating
         * any prefix containing nankai as one feed, so two Namba spellings from one feed collapse
         * to the earlier one. The stable sort puts an exact match first, then names containing 駅
         * or 站, the reverse of parseStationSuggestions. Next come names containing or contained in
         * the query; a blank query leaves that key false for everyone.
         */
        internal fun mergeStationSuggestions(
            remote: List<TransitStationOption>,
            local: List<TransitStationOption>,
            query: String,
            limit: Int = 8
        ): List<TransitStationOption> {
            val normalizedQuery = normalizeSuggestionName(query)
            return (local + remote)
                .filterNot { it.endpoint.startsWith("geo:") }
                .distinctBy { option ->
                    val feed = option.endpoint.substringBefore(":").let { endpoint ->
                        if (endpoint.contains("nankai", ignoreCase = true)) "nankai" else endpoint
                    }
                    normalizeStationComplexName(option.name) + ":" + feed
                }
                .sortedWith(
                    compareByDescending<TransitStationOption> { option ->
                        normalizedQuery.isNotBlank() &&
                            normalizeSuggestionName(option.name) == normalizedQuery
                    }
                        .thenBy { option ->
                            val normalizedName = normalizeSuggestionName(option.name)
                            !normalizedName.contains("駅") && !normalizedName.contains("站")
                        }
                        .thenBy { option ->
                            val normalizedName = normalizeSuggestionName(option.name)
                            normalizedQuery.isBlank() ||
                                !(
                                    normalizedName.contains(normalizedQuery) ||
                                        normalizedQuery.contains(normalizedName)
                                    )
                        }
                )
                .take(limit.coerceAtLeast(1))
        }

        /**
         * Falls back from feed-backed non-geo stations to any non-geo station and then to the
         * first station, so a geo endpoint can still be returned. The result is null when there
         * are no stations or the chosen one has neither endpoint nor id.
         */
        internal fun selectStationEndpoint(root: JSONObject): String? {
            val places = root.optJSONArray("places") ?: return null
            val stations = (0 until places.length())
                .mapNotNull { index -> places.optJSONObject(index) }
                .filter { it.optString("kind") == "station" }
            val place = stations.firstOrNull { station ->
                station.optString("feedId").isNotBlank() &&
                    !station.optString("endpoint").startsWith("geo:")
            }
                ?: stations.firstOrNull { station ->
                    !station.optString("endpoint").startsWith("geo:")
                }
                ?: stations.firstOrNull()
            return place?.let { station ->
                station.optString("endpoint").ifBlank {
                    station.optString("id")
                }.takeIf { it.isNotBlank() }
            }
        }

        /**
         * Keys apply in order, so a feedId outranks everything, then a non-geo endpoint, then a
         * name matching the query or its complex, then 駅 in the raw name, then the preferred feed,
         * then an exact normalized match, and finally the shortest name; the top endpoint or null
         * is returned.
         */
        internal fun selectConnectorStationEndpoint(
            root: JSONObject,
            query: String,
            preferredFeed: String = ""
        ): String? {
            val places = root.optJSONArray("places") ?: return null
            val normalizedQuery = normalizeSuggestionName(query)
            val complexQuery = normalizeStationComplexName(query)
            return (0 until places.length())
                .mapNotNull { index -> places.optJSONObject(index) }
                .filter { it.optString("kind") == "station" }
                .mapNotNull { station ->
                    val endpoint = station.optString("endpoint").ifBlank {
                        station.optString("id")
                    }.trim()
                    if (endpoint.isBlank()) null else station to endpoint
                }
                .sortedWith(
                    compareByDescending<Pair<JSONObject, String>> { (station, _) ->
                        station.optString("feedId").isNotBlank()
                    }
                        .thenByDescending { (_, endpoint) ->
                            !endpoint.startsWith("geo:")
                        }
                        .thenByDescending { (station, _) ->
                            val name = station.optString("name")
                            normalizeSuggestionName(name) == normalizedQuery ||
                                normalizeStationComplexName(name) == complexQuery
                        }
                        .thenByDescending { (station, _) ->
                            "駅" in station.optString("name")
                        }
                        .thenByDescending { (_, endpoint) ->
                            endpoint.substringBefore(":") == preferredFeed
                        }
                        .thenByDescending { (station, _) ->
                            normalizeSuggestionName(station.optString("name")) == normalizedQuery
                        }
                        .thenBy { (station, _) ->
                            station.optString("name").length
                        }
                )
                .firstOrNull()
                ?.second
        }

        /**
         * Trims, removes one trailing 駅, then removes ASCII and full-width spaces; X駅駅 becomes X駅
         * and X 駅 becomes X.
         */
        internal fun normalizeSuggestionName(value: String): String =
            value.trim()
                .removeSuffix("駅")
                .replace(" ", "")
                .replace("　", "")

        /**
         * Maps every spelling in NambaComplexNames to one shared key so those spellings compare
         * equal; other names come back just normalized.
         */
        internal fun normalizeStationComplexName(value: String): String {
            val normalized = normalizeSuggestionName(value)
            return if (normalized in NambaComplexNames) "難波駅群" else normalized
        }

        /**
         * Keeps an option with its normalized name and feed flag, computed once, so sorting and
         * filtering do not recompute them.
         */
        internal data class Candidate(
            val option: TransitStationOption,
            val normalizedName: String,
            val feedBacked: Boolean
        )
    }
}
