package com.example.wakayamaportal.transit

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
    if (routes.isEmpty()) return emptyList()
    // Margin is class start minus campus arrival. Walking time is added only when the route ends
    // at the station. For example, class at 540, station arrival 520 and a 15-minute walk give a
    // margin of 5.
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
        // This picks the latest station arrival, then the latest boarding. After that, fewer
        // transfers and then a shorter duration count as larger, so maxWith prefers them.
        val route = candidates.maxWithOrNull(
            compareBy<TransitRoutePreview> {
                it.stationArrivalBeforeCampusAccess() ?: it.arrivalMinutes
            }.thenBy {
                it.boardingDepartureMinutes ?: it.departureMinutes
            }.thenByDescending { it.transferCount }.thenByDescending { it.durationMinutes }
        ) ?: return emptyList()
        val stepText = if (earlierStepCount > 0) "${earlierStepCount}本早い便" else "早い便"
        // allowEarly suppresses the 早すぎ label, because routes found when stepping earlier are
        // meant to leave early.
        return listOf(AndroidTransitChoice(stepText, choiceNote(marginOf(route), route.durationMinutes, allowEarly = true), route))
    }

    // Only routes arriving 0 to 75 minutes before class are kept. If any of those have a margin of
    // 45 or less, only those stay; otherwise the wider set is used. If nothing fits, the result is
    // empty.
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
    val recommended = pool.minWith(
        compareBy<TransitRoutePreview> {
            val margin = marginOf(it)
            // A margin under 15 costs 3 per missing minute, and a margin over 15 costs 1 per extra
            // minute. Each transfer adds 8. For example, 40 minutes of travel, margin 5 and one
            // transfer score 40+30+0+8=78.
            it.durationMinutes +
                (15 - margin).coerceAtLeast(0) * 3 +
                (margin - 15).coerceAtLeast(0) +
                it.transferCount * 8
        }.thenBy { kotlin.math.abs(marginOf(it) - 15) }
            .thenBy { it.transferCount }.thenBy { it.durationMinutes }
    )
    val safest = pool.minWith(
        compareBy<TransitRoutePreview> {
            // The target here is a 30-minute margin, with each minute off counting twice. Each
            // transfer adds 20, so fewer transfers outweigh a slightly shorter trip.
            it.durationMinutes +
                kotlin.math.abs(marginOf(it) - 30) * 2 +
                it.transferCount * 20
        }.thenBy { it.transferCount }
            .thenBy { it.durationMinutes }
    )

    // distinctBy keeps the first entry for each journey key. If two labels land on the same train,
    // おすすめ wins over 最速, and 最速 wins over 安全.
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
    if (routes.size <= 1) return routes
    fun departure(route: TransitRoutePreview): Int = route.boardingDepartureMinutes ?: route.departureMinutes
    fun arrival(route: TransitRoutePreview): Int = route.stationArrivalBeforeCampusAccess() ?: route.arrivalMinutes
    fun lastBus(route: TransitRoutePreview): Boolean = route.steps.lastOrNull()?.isCampusBusStep == true
    // A route is removed only if another route is at least as good on departure, station arrival
    // and transfers, and strictly better on at least one of them. Exact ties therefore all
    // survive.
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
 * The branches are checked in order, so a negative margin always reports lateness before any other
 * label is considered.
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
    val boarding = boardingDepartureMinutes ?: departureMinutes
    val arrival = stationArrivalBeforeCampusAccess() ?: arrivalMinutes
    // Returns null when either time is 1 or less, since the next bound would not be positive.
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
    if (comparisons.isEmpty()) {
        if (route.arrivesAtCampus()) return route.steps
        val stationName = route.steps.lastOrNull()?.to?.takeIf { it.isNotBlank() } ?: "最寄り駅"
        val stationArrival = route.stationArrivalBeforeCampusAccess() ?: route.arrivalMinutes
        return route.steps + TransitRouteStep(
            "walk",
            "徒歩（約${campusWalkMinutes}分）",
            null,
            "和歌山大学",
            stationName,
            "和歌山大学",
            stationArrival,
            stationArrival + campusWalkMinutes,
        )
    }
    // first throws if either mode is missing. The list from androidCampusAccessComparisons always
    // contains both WALK and BUS.
    val walk = comparisons.first { it.mode == AndroidCampusAccessMode.WALK }
    val bus = comparisons.first { it.mode == AndroidCampusAccessMode.BUS }
    val selectedBus = preferBus && bus.departureMinutes != null && bus.campusArrivalMinutes != null
    // Any campus bus already on the route is dropped, so the lastMile step below is the only
    // campus section shown.
    val timelineSteps = route.steps.filterNot { step ->
        // 比較結果で選び直すキャンパス前区間は常に一本だけ表示する。
        step.isCampusBusStep
    }
    val lastMile = if (selectedBus) {
        // The wait is clamped at 0 in case the bus departure is earlier than the station arrival.
        // The !! holds because selectedBus checked it.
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
        TransitRouteStep(
            "walk",
            "徒歩（約${campusWalkMinutes}分）",
            null,
            "和歌山大学",
            "和歌山大学前",
            "和歌山大学",
            walk.stationArrivalMinutes,
            walk.campusArrivalMinutes ?: (walk.stationArrivalMinutes + campusWalkMinutes),
        )
    }
    return timelineSteps + lastMile
}

internal fun androidCampusAccessComparisons(
    selectedRoute: TransitRoutePreview,
    allRoutes: List<TransitRoutePreview>,
    classStartMinutes: Int,
    campusWalkMinutes: Int,
): List<AndroidCampusAccessComparison> {
    val finalStep = selectedRoute.steps.lastOrNull()
    val lastHub = if (finalStep?.isCampusBusStep == true) finalStep.from else finalStep?.to
    if (lastHub.orEmpty().normalizeHubName() != "和歌山大学前") return emptyList()
    val stationArrival = if (finalStep?.isCampusBusStep == true) {
        // With a campus bus, the station arrival is the previous step's arrival. If that is
        // missing, the bus departure is used instead.
        selectedRoute.steps.dropLast(1).lastOrNull()?.arrivalMinutes ?: finalStep.departureMinutes
    } else finalStep?.arrivalMinutes ?: selectedRoute.arrivalMinutes
    if (stationArrival == null) return emptyList()
    val selectedTripKey = selectedRoute.androidRailJourneyKey()
    // Only buses that finish the same rail journey are considered. They must leave 和歌山大学前 no
    // earlier than the station arrival. A null departure becomes MIN_VALUE and is therefore
    // excluded. The bus with the earliest campus arrival wins.
    val earliestBus = allRoutes
        .asSequence()
        .filter { it.androidRailJourneyKey() == selectedTripKey }
        .mapNotNull { it.steps.lastOrNull() }
        .filter { it.isCampusBusStep }
        .filter { it.from.normalizeHubName() == "和歌山大学前" }
        .filter { (it.departureMinutes ?: Int.MIN_VALUE) >= stationArrival }
        .minByOrNull { it.arrivalMinutes ?: Int.MAX_VALUE }
    return listOf(
        AndroidCampusAccessComparison(
            mode = AndroidCampusAccessMode.WALK,
            stationArrivalMinutes = stationArrival,
            departureMinutes = stationArrival,
            campusArrivalMinutes = stationArrival + campusWalkMinutes,
            marginAtOneClassMinutes = classStartMinutes - stationArrival - campusWalkMinutes,
        ),
        AndroidCampusAccessComparison(
            mode = AndroidCampusAccessMode.BUS,
            stationArrivalMinutes = stationArrival,
            departureMinutes = earliestBus?.departureMinutes,
            campusArrivalMinutes = earliestBus?.arrivalMinutes,
            marginAtOneClassMinutes = earliestBus?.arrivalMinutes?.let { classStartMinutes - it },
            routeName = earliestBus?.routeName ?: "",
        ),
    )
}

/**
 * 入力駅名を南海本線の駅名へ正規化する。
 * 駅マスタにない難波系の別名は「なんば」へ寄せ、それ以外は null を返す。
 */
internal fun resolveNankaiMainLineAlias(value: String): String? {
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
    // The boarding station takes precedence. Via stations are tried only in their listed order
    // after it.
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
    // An unresolvable interchange is still compared by its trimmed name without 駅.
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

internal fun TransitRoutePreview.stationArrivalBeforeCampusAccess(): Int? {
    val finalStep = steps.lastOrNull()
    if (finalStep?.isCampusBusStep == true) {
        return steps.dropLast(1).lastOrNull()?.arrivalMinutes ?: finalStep.departureMinutes
    }
    return finalStep?.arrivalMinutes ?: arrivalMinutes
}

internal val TransitRouteStep.isCampusBusStep: Boolean
    get() = mode == "bus" && to.normalizeHubName() == "和歌山大学"

private fun TransitRoutePreview.androidRailJourneyKey(): String {
    // 和歌山大学行きのバスの有無だけで同じ電車を別便に見せないため、末尾のキャンパスバスは比較から除く。
    val railSteps = if (steps.lastOrNull()?.isCampusBusStep == true) steps.dropLast(1) else steps
    return buildString {
        // The boarding time leads the key, so the same train steps boarded at different times stay
        // distinct.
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
 * Spaces are dropped first. Then 駅西口 is stripped before 駅, so 和歌山大学前駅 becomes 和歌山大学前.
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
