/*
 * Builds two kinds of transit query for a schedule day and renders the commute card that shows
 * their results. buildOfficialJourneyQuery and buildAndroidRoutePlanQuery both start from
 * transitJourneyTiming and return null when the timing or the stations can't be used.
 * OfficialJourneyCard calls both with the same arguments and shows a section only for each query
 * that isn't null. The in-app route plan and the official Nankai lookup read their results from
 * the static states maps of their repositories, keyed by query, so a card recomposes when a
 * background search reports back. The bus connection card keeps its own local state and searches
 * only when its button is pressed.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.transit.AndroidCampusAccessMode
import com.example.wakayamaportal.transit.AndroidRoutePlanQuery
import com.example.wakayamaportal.transit.AndroidRoutePlanRepository
import com.example.wakayamaportal.transit.AndroidRoutePlanUiState
import com.example.wakayamaportal.transit.BusConnection
import com.example.wakayamaportal.transit.BusConnectionPlanner
import com.example.wakayamaportal.transit.BusFeedCache
import com.example.wakayamaportal.transit.ExternalTransitLinks
import com.example.wakayamaportal.transit.JapanServiceCalendar
import com.example.wakayamaportal.transit.NankaiStationMaster
import com.example.wakayamaportal.transit.OfficialJourneyQuery
import com.example.wakayamaportal.transit.OfficialJourneyRepository
import com.example.wakayamaportal.transit.OfficialJourneyUiState
import com.example.wakayamaportal.transit.WakayamaBusGtfsService
import com.example.wakayamaportal.transit.androidCampusAccessComparisons
import com.example.wakayamaportal.transit.arrivesAtCampus
import com.example.wakayamaportal.transit.buildOutboundCampusTimelineSteps
import com.example.wakayamaportal.transit.filterInterchangeFromVia
import com.example.wakayamaportal.transit.nextEarlierBounds
import com.example.wakayamaportal.transit.resolveRequestedNankaiInterchange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the rail-only query for the official Nankai lookup. It returns null when there is no
 * journey timing, when either end is not a Nankai station, or when an earlier train was asked for
 * but no recommendation can supply one.
 */
fun buildOfficialJourneyQuery(
    day: HubScheduleDay,
    settings: TransitUserSettings,
    mode: ScheduleDetailMode,
    selectedMinute: Int?,
    nowMillis: Long,
    earlierCount: Int = 0,
    returnStartMinute: Int? = null,
): OfficialJourneyQuery? {
    // The same timing helper feeds the other query builder and the card, so all three agree on
    // direction and times for identical arguments.
    val timing = transitJourneyTiming(day, settings, mode, selectedMinute, nowMillis, returnStartMinute)
        ?: return null
    // Boarding falls back to the home station when no Nankai boarding station is set.
    val boarding = settings.boardingNankaiStation
        .ifBlank { settings.homeStation }
        .trim()
    // A home station outside the Nankai master list drops the whole official lookup, not just this
    // field.
    if (!NankaiStationMaster.isNankaiStation(boarding)) return null
    // An unset destination defaults to the university station name, which must still pass the
    // Nankai check on the next line.
    val destination = settings.destinationStationName.ifBlank { "和歌山大学前" }
    if (!NankaiStationMaster.isNankaiStation(destination)) return null
    // An earlier train is looked up only for outbound trips with a positive earlierCount. A null
    // recommendation or a null train returns null from the whole function rather than building a
    // query without the train.
    val train = if (timing.outbound && earlierCount > 0) {
        buildCampusTransitRecommendation(nowMillis, day, settings, selectedMinute, earlierCount)
            ?.train
            ?: return null
    } else {
        null
    }
    // Only the "nankai_direct" access mode passes the selected train's departure minute. In every
    // other mode, and whenever train is null, this stays null.
    val directDepartureMinute = train
        ?.takeIf { settings.accessMode == "nankai_direct" }
        ?.departureText
        ?.toDayMinute()
    // In "manual_connection_times" mode, the manual entry whose home departure minute equals the
    // train's departure minute supplies its boardable minute. If no entry matches, the value is
    // null.
    val boardableMinute = train
        ?.takeIf { settings.accessMode == "manual_connection_times" }
        ?.let { selected ->
            settings.manualAccessTimes
                .firstOrNull { it.homeDepartureTime.toDayMinute() == selected.departureText.toDayMinute() }
                ?.nankaiBoardableTime
                ?.toDayMinute()
        }
    // The second and third arguments swap with direction, so outbound searches run
    // boarding→destination and return trips run destination→boarding.
    return OfficialJourneyQuery(
        timing.stationTime.transitDateKey(),
        if (timing.outbound) boarding else destination,
        if (timing.outbound) destination else boarding,
        minOf(
            timing.stationTime.transitMinute(),
            train?.arrivalText?.toDayMinute() ?: Int.MAX_VALUE,
        ),
        timing.outbound,
        settings.routePreference,
        directDepartureMinute,
        boardableMinute,
    )
}

/**
 * Builds the door-to-door query for the in-app route search. It needs only a non-blank home
 * station, so unlike the official query it is still built when the home station is not on Nankai.
 */
fun buildAndroidRoutePlanQuery(
    day: HubScheduleDay,
    settings: TransitUserSettings,
    mode: ScheduleDetailMode,
    selectedMinute: Int?,
    nowMillis: Long,
    returnStartMinute: Int? = null,
): AndroidRoutePlanQuery? {
    val timing = transitJourneyTiming(day, settings, mode, selectedMinute, nowMillis, returnStartMinute)
        ?: return null
    // The raw home station is passed on as it is; the Nankai-only boarding fallback of the
    // official query is not applied here.
    val home = settings.homeStation.trim()
    if (home.isBlank()) return null
    // 行きは選択した授業の開始時刻を到着目標にし、無指定時は大学到着時刻を使う。
    // 帰りは大学出発時刻を起点にする。
    val target = if (timing.outbound) {
        selectedTransitTarget(day, selectedMinute)?.startMinutes()
            ?: timing.campusTime.transitMinute()
    } else {
        // Return trips have no class to aim for, so the campus departure time is the starting
        // point.
        timing.campusTime.transitMinute()
    }
    return AndroidRoutePlanQuery(
        timing.campusTime.transitDateKey(),
        home,
        settings.homeStationEndpoint,
        settings.boardingNankaiStation,
        settings.viaStations,
        settings.destinationStationName.ifBlank { "和歌山大学前" },
        target.coerceIn(0, 23 * 60 + 59),
        timing.outbound,
        settings.transferWalkMinutes,
        settings.liveCampusWalkMinutes ?: settings.campusWalkMinutes,
        settings.liveReturnWalkMinutes ?: settings.returnWalkMinutes,
        settings.routePreference,
    )
}

/**
 * Composes the commute card. The automatic route plan comes first, then a collapsible section with
 * the official lookup and bus connections. Nothing is drawn when there is no journey timing.
 */
@Composable
internal fun OfficialJourneyCard(
    day: HubScheduleDay,
    settings: TransitUserSettings,
    mode: ScheduleDetailMode,
    selectedMinute: Int?,
    nowMillis: Long,
    earlierCount: Int = 0,
    returnStartMinute: Int? = null,
    // Saved-timetable recommendation shown when the in-app route search yields nothing.
    fallbackRecommendation: CampusTransitRecommendation? = null,
) {
    val timing = transitJourneyTiming(day, settings, mode, selectedMinute, nowMillis, returnStartMinute)
        ?: return
    val routePlanQuery = buildAndroidRoutePlanQuery(
        day, settings, mode, selectedMinute, nowMillis, returnStartMinute,
    )
    val query = buildOfficialJourneyQuery(
        day, settings, mode, selectedMinute, nowMillis, earlierCount, returnStartMinute,
    )
    // Same boarding fallback as in buildOfficialJourneyQuery, repeated so the bus card gets the
    // station even though the query exposes only from and to.
    val boarding = settings.boardingNankaiStation
        .ifBlank { settings.homeStation }
        .trim()
    // When an earlier train was requested, the bus card follows that train's arrival.
    val footerArrival = if (timing.outbound && earlierCount > 0 && query != null) {
        // Starts from midnight of the station date, adds query.minute (the earlier train's arrival
        // when it is earlier than the station time), then adds the walk. Example: minute 500 plus
        // a 15-minute walk gives 08:35 on that date.
        timing.stationTime
            .toLocalDate()
            .atStartOfDay()
            .plusMinutes(query.minute.toLong())
            .plusMinutes((settings.liveCampusWalkMinutes ?: settings.campusWalkMinutes).toLong())
    } else {
        timing.campusTime
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Shown independently of the official query, so a non-Nankai home still gets the in-app
        // route plan.
        if (routePlanQuery != null) {
            AutoRoutePlanSection(
                query = routePlanQuery,
                settings = settings,
                fallbackRecommendation = fallbackRecommendation,
            )
        }
        if (query != null) {
            // Keying on the query discards the remembered toggle and other local state whenever
            // any query field changes.
            key(query) {
                val allResults by OfficialJourneyRepository.states.collectAsState()
                val officialState = allResults[query]
                // Any stored result, in-flight load or error for this query expands the section
                // until the toggle is used.
                val hasCache = officialState?.result != null || officialState?.loading == true ||
                    officialState?.error != null
                // null means "never toggled", so visibility follows whether a result exists. The
                // first tap stores the opposite of what is shown, and from then on the stored
                // value wins.
                var showSearch by remember(query) { mutableStateOf<Boolean?>(null) }
                val visible = showSearch ?: hasCache
                val theme = LocalHubTheme.current
                HorizontalDivider(color = theme.border)
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    AppAction(
                        text = if (visible) "南海公式・バス個別検索を閉じる" else "南海公式ページ・バス個別検索を開く",
                        onClick = { showSearch = !visible },
                        symbol = if (visible) UiSymbol.ArrowUp else UiSymbol.ArrowDown,
                    )
                    if (visible) {
                        OfficialJourneyLookup(query, settings.routePreference)
                        HorizontalDivider(color = theme.border)
                        // The bus search uses the adjusted footer arrival, but it also receives
                        // the official query's date and its departure bounds so that it can filter
                        // rail legs to the chosen earlier train.
                        BusConnectionCard(
                            footerArrival.transitDateKey(),
                            boarding,
                            footerArrival.transitMinute(),
                            timing.outbound,
                            settings.routePreference,
                            latestDepartureMinute = query.latestDepartureMinute,
                            officialDateKey = query.dateKey,
                            earliestDepartureMinute = query.earliestDepartureMinute,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Runs the in-app route search for a query and shows the chosen route, earlier-train stepping, the
 * bus-or-walk choice for the last leg, and external links. Results come from the shared repository
 * state, so another instance or a recomposition sees the same entry.
 */
@Composable
private fun AutoRoutePlanSection(
    query: AndroidRoutePlanQuery,
    settings: TransitUserSettings,
    fallbackRecommendation: CampusTransitRecommendation?,
) {
    val theme = LocalHubTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The instance only starts searches; results are read from the shared states map on the next
    // line, not from this instance.
    val repository = remember { AndroidRoutePlanRepository() }
    val allResults by AndroidRoutePlanRepository.states.collectAsState()
    // Each entry moves the search one departure earlier; the last one defines the active query.
    var earlierWins by remember(query) { mutableStateOf(emptyList<Pair<Int, Int>>()) }
    // Only the last earlier step decides the deadline and latest boarding minute. `earlierStepCount`
    // counts the steps taken, so two presses give index 2. With no steps the base query is used
    // unchanged.
    val activeQuery = remember(query, earlierWins) {
        // Each pair is destructured as (deadline, earliest). The second value becomes
        // latestDepartureMinute, and the list size becomes earlierStepCount. Example: after two
        // presses the last pair is used and the step count is 2.
        earlierWins.lastOrNull()?.let { (deadline, earliest) ->
            query.copy(
                searchDeadlineMinute = deadline,
                latestDepartureMinute = earliest,
                earlierStepCount = earlierWins.size,
            )
        } ?: query
    }
    // No entry for this query yet gives a default state, which leads to the search started below.
    val state = allResults[activeQuery] ?: AndroidRoutePlanUiState()
    // Reset to blank for each new active query. A blank label matches no choice, so the first
    // choice is selected.
    var selectedLabel by remember(activeQuery) { mutableStateOf("") }
    // Also keyed on the selected label, so switching routes clears any manual bus-or-walk choice.
    var accessModeOverride by remember(activeQuery, selectedLabel) {
        mutableStateOf<AndroidCampusAccessMode?>(null)
    }
    // A link-open error is cleared when the active query changes.
    var openError by remember(activeQuery) { mutableStateOf<String?>(null) }

    // Cached results are reused unless the search is forced.
    fun triggerSearch(target: AndroidRoutePlanQuery, force: Boolean) {
        // Because of operator precedence this reads (!force && cached) || !begin. An unforced call
        // returns when a cached result exists, and every call returns when begin refuses the
        // query.
        if (!force && repository.cached(target) != null || !repository.begin(target)) return
        scope.launch {
            // The search runs on the IO dispatcher inside the remembered scope. Leaving the
            // composition cancels it.
            withContext(Dispatchers.IO) { runRoutePlanSearch(context, repository, target) }
        }
    }

    // Fires once per active query, so every earlier step or undo starts a search unless that query
    // is already cached.
    LaunchedEffect(activeQuery) {
        triggerSearch(activeQuery, false)
    }

    val result = state.result
    val choices = result?.choices.orEmpty()
    val selectedChoice = choices.firstOrNull { it.label == selectedLabel }
        ?: choices.firstOrNull()

    // Without an earlier step, the deadline is the original target. Example: 540 on an outbound
    // trip gives a pickerTime of "09:00着".
    val searchDeadline = activeQuery.searchDeadlineMinute ?: activeQuery.targetMinute
    val pickerTime = clock(searchDeadline) + if (activeQuery.outbound) "着" else "発"

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val effectiveRouteHeader = when {
                activeQuery.outbound && earlierWins.isNotEmpty() ->
                    activeQuery.homeStation + " → 和歌山大学（" + earlierWins.size + "本早い便）"
                activeQuery.outbound -> activeQuery.homeStation + " → 和歌山大学 のおすすめルート"
                else -> "和歌山大学 → " + activeQuery.homeStation + " の帰宅ルート"
            }
            Text(
                effectiveRouteHeader,
                color = theme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            // An interchange is resolved only when the home selection is not already a Nankai
            // station; otherwise it stays null.
            val interchangeStation = if (
                !NankaiStationMaster.isNankaiSelection(
                    activeQuery.homeStation,
                    activeQuery.homeStationEndpoint,
                    activeQuery.boardingNankaiStation,
                )
            ) {
                resolveRequestedNankaiInterchange(
                    activeQuery.boardingNankaiStation,
                    activeQuery.viaStations,
                )
            } else {
                null
            }
            val routeConditions = buildList {
                interchangeStation?.let { add("${it}乗換") }
                // The interchange is removed from the via list so that it isn't shown twice.
                // Comma-separated vias are joined with "・", so "A,B" is shown as "A・B経由".
                val vias = filterInterchangeFromVia(activeQuery.viaStations, interchangeStation ?: "")
                if (vias.isNotBlank()) add("${vias.replace(",", "・")}経由")
            }.joinToString(" / ")
            Text(
                buildString {
                    // Splits an eight-character yyyyMMdd key into year/month/day with slashes.
                    // Shorter keys would make substring throw.
                    append("${activeQuery.dateKey.take(4)}/${activeQuery.dateKey.substring(4, 6)}/${activeQuery.dateKey.takeLast(2)} ")
                    append(clock(activeQuery.targetMinute))
                    append(if (activeQuery.outbound) " 授業開始向け" else " 大学出発")
                    if (routeConditions.isNotBlank()) {
                        append(" · ")
                        append(routeConditions)
                    }
                },
                color = theme.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The live university bus card appears only for return trips that use the university
        // station on today's bus date.
        if (
            !activeQuery.outbound &&
            activeQuery.usesUniversityStation() &&
            activeQuery.dateKey == busTodayKey()
        ) {
            UniversityBusLiveCard(activeQuery.dateKey)
            HorizontalDivider(color = theme.border)
        }

        // 行きだけ、現在表示中の候補より一本早い大学到着まで再計算できる。
        if (activeQuery.outbound) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null result from nextEarlierBounds, or having no selected choice, disables the
                // button. A press appends the bounds, which changes activeQuery and starts a new
                // search.
                val earlier = selectedChoice?.route?.nextEarlierBounds()
                AppAction(
                    text = "一本早く",
                    onClick = { earlier?.let { earlierWins = earlierWins + it } },
                    symbol = UiSymbol.ArrowUp,
                    enabled = !state.loading && earlier != null,
                )
                if (earlierWins.isNotEmpty()) {
                    AppAction(
                        text = "1つ戻す",
                        onClick = { earlierWins = earlierWins.dropLast(1) },
                        symbol = UiSymbol.ArrowDown,
                        enabled = !state.loading,
                    )
                    AppAction(
                        text = "元の便に戻す",
                        onClick = { earlierWins = emptyList() },
                        symbol = UiSymbol.Refresh,
                        enabled = !state.loading,
                    )
                }
            }
        }

        if (state.loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(
                "南海全線・和歌山バス・乗換経路を検索中…",
                color = theme.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Errors are shown next to any result that is still there, not in place of it.
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        if (choices.isNotEmpty() && selectedChoice != null) {
            // The segmented control appears only when there are at least two choices. Selection is
            // stored by label, so it survives a reordering that keeps the label.
            if (choices.size > 1) {
                AppSegmentedControl(
                    choices.map { it.label },
                    choices.indexOf(selectedChoice).coerceAtLeast(0),
                    { index -> selectedLabel = choices[index].label },
                    Modifier.fillMaxWidth(),
                )
            }
            val route = selectedChoice.route
            // Uses the boarding departure when there is one, otherwise the route departure, minus
            // the walk from home. Example: boarding at 470 (07:50) with a 12-minute walk gives 458
            // (07:38).
            val leaveHome = (route.boardingDepartureMinutes ?: route.departureMinutes) -
                settings.homeStationWalkMinutes
            // Bus-versus-walk comparisons exist only outbound. Return trips keep an empty list and
            // use the route's own times.
            val comparisons = if (activeQuery.outbound) {
                androidCampusAccessComparisons(
                    route,
                    result?.allRoutes.orEmpty(),
                    activeQuery.targetMinute,
                    activeQuery.campusWalkMinutes,
                )
            } else {
                emptyList()
            }
            val walk = comparisons.firstOrNull { it.mode == AndroidCampusAccessMode.WALK }
            val bus = comparisons.firstOrNull { it.mode == AndroidCampusAccessMode.BUS }
            // The bus counts as available only when both its departure and its campus arrival are
            // known.
            val busAvailable = bus?.departureMinutes != null && bus.campusArrivalMinutes != null
            // The bus is preferred unless walking reaches campus earlier.
            val defaultBus = busAvailable && (
                walk?.campusArrivalMinutes == null ||
                    bus!!.campusArrivalMinutes!! <= walk.campusArrivalMinutes!!
                )
            // A user's BUS choice still falls back to walking when no bus is available.
            val useBus = when (accessModeOverride) {
                null -> defaultBus
                AndroidCampusAccessMode.BUS -> busAvailable
                AndroidCampusAccessMode.WALK -> false
            }
            // Without comparisons, an outbound route that doesn't end at campus gets the walking
            // minutes added. Example: arrival 510 plus a 10-minute walk gives 520.
            val campusArrival: Int? = if (activeQuery.outbound) {
                if (comparisons.isNotEmpty()) {
                    if (useBus) bus?.campusArrivalMinutes else walk?.campusArrivalMinutes
                } else if (route.arrivesAtCampus()) {
                    route.arrivalMinutes
                } else {
                    route.arrivalMinutes + activeQuery.campusWalkMinutes
                }
            } else {
                route.arrivalMinutes
            }
            val summary = if (activeQuery.outbound) {
                val arrivalNote = campusArrival?.let { arrive ->
                    val margin = activeQuery.targetMinute - arrive
                    val lateness = if (margin >= 0) "授業まで${margin}分" else "授業に${-margin}分遅れ見込み"
                    "大学 " + clock(arrive) + "着（" + lateness + "）"
                } ?: selectedChoice.note
                // Negative leave times are clamped to 00:00 before formatting.
                clock(leaveHome.coerceAtLeast(0)) + " 家を出る ・ " + arrivalNote
            } else {
                "大学 " + clock(route.departureMinutes) + "発 → " +
                    clock(route.arrivalMinutes) + "着 ・ " + selectedChoice.note
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    summary,
                    color = theme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The `!!` uses below rely on busAvailable having checked the bus times. The walk
                // campus arrival is assumed non-null whenever a walk comparison exists.
                if (activeQuery.outbound && comparisons.isNotEmpty() && walk != null && bus != null) {
                    val walkLabel = "徒歩 " + clock(walk.campusArrivalMinutes!!) + "着"
                    val busLabel = if (busAvailable) {
                        "バス " + clock(bus.campusArrivalMinutes!!) + "着"
                    } else {
                        "バス接続なし"
                    }
                    if (busAvailable) {
                        // Index 0 is the bus and index 1 is walking; tapping either stores an
                        // override.
                        AppSegmentedControl(
                            listOf(busLabel, walkLabel),
                            if (useBus) 0 else 1,
                            { index ->
                                accessModeOverride =
                                    if (index == 0) AndroidCampusAccessMode.BUS else AndroidCampusAccessMode.WALK
                            },
                            Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Outbound steps are rebuilt so that the last leg matches the chosen bus or walk.
                // Return trips show the route's steps as they are.
                val steps = if (activeQuery.outbound) {
                    buildOutboundCampusTimelineSteps(route, comparisons, useBus, activeQuery.campusWalkMinutes)
                } else {
                    route.steps
                }
                if (steps.isNotEmpty()) {
                    TransitRouteTimeline(steps)
                }
                if (activeQuery.outbound && comparisons.isNotEmpty() && walk != null && bus != null) {
                    val detail = if (busAvailable) {
                        // The wait is the bus departure minus the station arrival, floored at
                        // zero. Example: arriving at 505 for a 512 bus gives 7 minutes.
                        val wait = (bus.departureMinutes!! - bus.stationArrivalMinutes).coerceAtLeast(0)
                        "バス " + clock(bus.departureMinutes!!) + "発（待ち" + wait + "分）→ 大学 " +
                            clock(bus.campusArrivalMinutes!!) + "着 / 徒歩 約" + activeQuery.campusWalkMinutes +
                            "分 → " + clock(walk.campusArrivalMinutes!!) + "着"
                    } else {
                        "和歌山大学前駅 " + clock(walk.stationArrivalMinutes) +
                            "着後に接続できるバス便なし（徒歩 約" + activeQuery.campusWalkMinutes + "分 → " +
                            clock(walk.campusArrivalMinutes!!) + "着）"
                    }
                    Text(
                        detail,
                        color = theme.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else if (!state.loading && (result != null || state.error != null)) {
            // After an earlier step, an empty result means no earlier train was found, so the undo
            // buttons are suggested instead of the offline fallback.
            if (earlierWins.isNotEmpty()) {
                Text(
                    "これより早い便は見つかりませんでした。「1つ戻す」または「元の便に戻す」で前の候補へ戻れます。",
                    color = theme.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    "アプリ内で条件に合う最新ルートを取得できませんでした。下のGoogleマップ・Yahoo!乗換案内から全路線ルートを確認できます。",
                    color = theme.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The saved-timetable recommendation is shown only for the base query and only
                // when the caller passed one.
                if (fallbackRecommendation != null) {
                    HorizontalDivider(color = theme.border)
                    Text(
                        "保存済みの時刻表（オフライン予備）",
                        color = theme.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    RecommendedTransitCard(fallbackRecommendation)
                }
            }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The home side gets its endpoint and the university side gets an empty endpoint,
            // swapped with direction.
            AppAction(
                text = "Googleマップで乗換確認",
                onClick = {
                    val url = ExternalTransitLinks.googleMapsTransitUrl(
                        if (activeQuery.outbound) activeQuery.homeStation else "和歌山大学",
                        if (!activeQuery.outbound) activeQuery.homeStation else "和歌山大学",
                        if (activeQuery.outbound) activeQuery.homeStationEndpoint else "",
                        if (!activeQuery.outbound) activeQuery.homeStationEndpoint else "",
                    )
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                        openError = null
                    } catch (_: Throwable) {
                        openError = "Googleマップを開けませんでした。"
                    }
                },
                symbol = UiSymbol.Link,
            )
            AppAction(
                text = "Yahoo!乗換案内（" + pickerTime + "）",
                onClick = {
                    val url = ExternalTransitLinks.yahooTransitUrl(
                        if (activeQuery.outbound) activeQuery.homeStation else "和歌山大学",
                        if (!activeQuery.outbound) activeQuery.homeStation else "和歌山大学",
                        activeQuery.dateKey,
                        searchDeadline,
                        activeQuery.outbound,
                        if (activeQuery.outbound) activeQuery.homeStationEndpoint else "",
                        if (!activeQuery.outbound) activeQuery.homeStationEndpoint else "",
                    )
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                        openError = null
                    } catch (_: Throwable) {
                        openError = "Yahoo!乗換案内を開けませんでした。"
                    }
                },
                symbol = UiSymbol.Link,
            )
            AppAction(
                text = if (state.loading) "検索中…" else "更新",
                onClick = { triggerSearch(activeQuery, true) },
                symbol = UiSymbol.Refresh,
                enabled = !state.loading,
            )
        }
        openError?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows the official Nankai lookup for one query. Unlike the route plan, it starts a search only
 * when its button is pressed, and it reads the outcome from the shared repository state.
 */
@Composable
private fun OfficialJourneyLookup(
    query: OfficialJourneyQuery,
    routePreference: String,
) {
    val theme = LocalHubTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { OfficialJourneyRepository() }
    val allResults by OfficialJourneyRepository.states.collectAsState()
    val state = allResults[query] ?: OfficialJourneyUiState()
    val result = state.result
    val loading = state.loading
    val error = state.error

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${query.from} → ${query.to} の公式検索",
                color = theme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "${query.dateKey.take(4)}/${query.dateKey.substring(4, 6)}/${query.dateKey.takeLast(2)} " +
                    "${clock(query.minute)} ${if (query.arrival) "到着まで" else "出発以降"}",
                color = theme.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (routePreference.isNotBlank()) {
                Text(
                    "設定した列車条件: $routePreference（候補の列車種別もご確認ください）",
                    color = theme.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        AppAction(
            text = when {
                loading -> "公式ダイヤを確認中…"
                result == null -> "公式ダイヤで確認"
                else -> "公式検索を更新"
            },
            onClick = {
                if (repository.begin(query)) {
                    scope.launch { runOfficialJourneySearch(repository, query) }
                }
            },
            symbol = if (result == null) UiSymbol.Search else UiSymbol.Refresh,
            enabled = !loading,
        )

        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        result?.let { journey ->
            val formatter = SimpleDateFormat("MM/dd HH:mm", Locale.JAPAN).apply {
                timeZone = TimeZone.getTimeZone("Asia/Tokyo")
            }
            Text(
                "南海公式の検索結果・確認 ${formatter.format(Date(journey.fetchedAt))}",
                color = theme.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the first three official routes are shown, with dividers between them.
            journey.routes.take(3).forEachIndexed { index, route ->
                if (index > 0) {
                    HorizontalDivider(color = theme.border)
                }
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "${clock(route.departureMinutes)} → ${clock(route.arrivalMinutes)}" +
                            "・乗換${route.transferCount}回",
                        color = theme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    TransitRouteTimeline(route.steps)
                }
            }
            AppAction(
                text = "南海公式で詳細を開く",
                onClick = {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(journey.sourceUrl))
                                .addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                    } catch (_: Throwable) {
                        // Failing to open the source page is stored as this query's error, so it
                        // appears in the error line above.
                        repository.failure(query, "公式ページを開けませんでした。")
                    }
                },
                symbol = UiSymbol.Link,
            )
        }
        // A note appears when the service calendar has no entry for this date.
        if (!JapanServiceCalendar.isKnown(query.dateKey)) {
            Text(
                "保存時刻表の祝日判定は未確認です。公式検索で指定日の候補を確認してください。",
                color = theme.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "公式検索は南海の乗車駅からの鉄道区間です。自宅から乗車駅までと大学までの移動は、上の設定時間を確認してください。",
            color = theme.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Runs the official lookup. Any throwable becomes a failure for the query, using its message when
 * that is non-blank and a fixed retry message otherwise.
 */
private suspend fun runOfficialJourneySearch(
    repository: OfficialJourneyRepository,
    query: OfficialJourneyQuery,
) {
    try {
        // The lookup stores its result in the repository's shared state.
        NankaiOfficialJourneyClient.search(query)
    } catch (error: Throwable) {
        repository.failure(
            query,
            error.message?.takeIf(String::isNotBlank)
                ?: "公式ダイヤを取得できません。時間をおいて再試行してください。",
        )
    }
}

/**
 * Rail + bus connections between the Nankai boarding station and the university (BusConnectionPlanner).
 * When the official query carries an earlier train (latest/earliest departure minute on the same
 * date), only connections whose rail leg fits those minutes are listed.
 */
@Composable
private fun BusConnectionCard(
    dateKey: String,
    home: String,
    minute: Int,
    outbound: Boolean,
    routePreference: String,
    latestDepartureMinute: Int? = null,
    officialDateKey: String = dateKey,
    earliestDepartureMinute: Int? = null,
) {
    // State is local to this card and is lost when the composable leaves the composition.
    val theme = LocalHubTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three values reset when the date, station, minute or direction change, but not when
    // the departure bounds or the official date change.
    var connections by remember(dateKey, home, minute, outbound) { mutableStateOf<List<BusConnection>?>(null) }
    var loading by remember(dateKey, home, minute, outbound) { mutableStateOf(false) }
    var error by remember(dateKey, home, minute, outbound) { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (outbound) "$home → バス → 和歌山大学" else "和歌山大学 → バス → $home",
            color = theme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        AppAction(
            text = when {
                loading -> "バス接続を検索中…"
                connections == null -> "バス接続を検索"
                else -> "バス接続を更新"
            },
            onClick = {
                loading = true
                error = null
                scope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) {
                            // A new planner is built for each search, reading the GTFS feed
                            // through a cache bound to the context. The minute is clamped to
                            // 0–1439 before the search.
                            BusConnectionPlanner(WakayamaBusGtfsService(BusFeedCache(context)::load))
                                .find(dateKey, home, minute.coerceIn(0, 1439), outbound, routePreference)
                        }
                    }.onSuccess { found ->
                        connections = found.filter { connection ->
                            val rail = connection.rail
                            // A connection is kept when it has no rail leg, or when its date
                            // differs from the official date. Otherwise its rail departure must
                            // lie within the given bounds. Example: with bounds 480–500, a
                            // departure at 490 is kept and one at 505 is dropped.
                            rail == null || dateKey != officialDateKey || (
                                (latestDepartureMinute == null || rail.departureMinutes <= latestDepartureMinute) &&
                                    (earliestDepartureMinute == null || rail.departureMinutes >= earliestDepartureMinute)
                                )
                        }
                    }.onFailure {
                        // A failure keeps the previous connections list and sets only the error.
                        error = it.message?.takeIf(String::isNotBlank) ?: "バスの接続を取得できませんでした。"
                    }
                    // Reset after either success or failure, which re-enables the button.
                    loading = false
                }
            },
            symbol = UiSymbol.Search,
            enabled = !loading,
        )
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        connections?.let { list ->
            if (list.isEmpty()) {
                Text("条件に合うバス接続は見つかりませんでした。", color = theme.muted, style = MaterialTheme.typography.bodySmall)
            }
            list.forEachIndexed { index, connection ->
                if (index > 0) HorizontalDivider(color = theme.border)
                Text(
                    "${clock(connection.departure)}発 → ${clock(connection.arrival)}着",
                    color = theme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "バス ${connection.station} ${clock(connection.bus.departureMinutes)}発 → " +
                        "${connection.bus.destinationStation} ${clock(connection.bus.arrivalMinutes)}着" +
                        (connection.bus.routeName.takeIf { it.isNotBlank() }?.let { "（$it）" } ?: ""),
                    color = theme.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Connections without a rail leg show only the bus line.
                connection.rail?.let { TransitRouteTimeline(it.steps) }
            }
        }
    }
}

/**
 * Formats a day minute as HH:mm. Example: 545 gives "09:05". Minutes from 1440 upward give hours
 * of 24 or more, such as 1450 giving "24:10".
 */
private fun clock(minute: Int): String =
    String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60)
