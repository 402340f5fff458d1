package com.example.wakayamaportal.campusmap

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.AppSearchField
import com.example.wakayamaportal.hub.HubLocalStore
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.hub.busNowMinute
import com.example.wakayamaportal.hub.busTodayKey
import com.example.wakayamaportal.transit.UniversityBusLiveSnapshot
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.PelbeNixCard
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The map page in the assets; it calls back through [CampusMapJsBridge] under this name. */
internal const val CampusMapPageUrl = "file:///android_asset/campus-map/index.html"
internal const val CampusMapBridgeName = "AndroidCampusMap"

/**
 * The campus map: the map page in a WebView, building search with suggestions, the current
 * position, walking routes to the station and the live bus sheet.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CampusMapScreen(
    initialQuery: String,
    openBusLive: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val colors = LocalPelbeNixTheme.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val mapReady = remember { mutableStateOf(false) }
    val locationGranted = remember { mutableStateOf(hasLocationPermission(context)) }
    val stationComparison = remember { mutableStateOf<StationWalkComparisonUi?>(null) }
    val searchText = remember { mutableStateOf(initialQuery) }
    val searchFocused = remember { mutableStateOf(false) }
    val sheetExpanded = remember { mutableStateOf(false) }
    val selectedDetail = remember { mutableStateOf<SelectedCampusBuildingUi?>(null) }
    val busLiveVisible = remember { mutableStateOf(openBusLive) }
    val selectedBusTripId = remember { mutableStateOf<String?>(null) }
    val busPicked = remember { mutableStateOf(false) }
    val gpsStatus = remember { mutableStateOf<GpsStatusUi?>(null) }
    var busSnapshot by remember { mutableStateOf<UniversityBusLiveSnapshot?>(null) }
    var busError by remember { mutableStateOf<String?>(null) }
    var busLoading by remember { mutableStateOf(false) }
    var busCollapsed by remember { mutableStateOf(false) }
    val busNow = remember { mutableIntStateOf(busNowMinute()) }
    var busRefreshTick by remember { mutableIntStateOf(0) }

    // The next few days of the portal schedule give the class shortcuts and today's target class.
    val scheduleDays = remember { runCatching { HubLocalStore(context).loadUpcomingSchedule(7) }.getOrDefault(emptyList()) }
    val shortcuts = remember(scheduleDays) { CampusBuildingCatalog.extractUpcomingClassShortcuts(scheduleDays) }
    val todayTarget = remember(scheduleDays) {
        CampusBuildingCatalog.resolveTodayTargetClass(scheduleDays.firstOrNull { it.isToday }?.entries.orEmpty(), busNowMinute())
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.values.any { it }
        locationGranted.value = granted
        if (granted) pushCurrentGpsLocation(context, webViewRef, stationComparison, true, false)
    }

    DisposableEffect(Unit) { CampusMapWebViewDisposer(webViewRef) }

    // While the bus layer is shown, the departures are reloaded every 15 seconds.
    LaunchedEffect(busLiveVisible.value, busRefreshTick) {
        if (!busLiveVisible.value) {
            busSnapshot = null
            selectedBusTripId.value = null
            busPicked.value = false
            callMapPage(webViewRef, "setBuses([])")
            return@LaunchedEffect
        }
        while (true) {
            busLoading = true
            busNow.intValue = busNowMinute()
            val result = withContext(Dispatchers.IO) { loadBusLive(context, busTodayKey(), busNow) }
            result.onSuccess {
                busSnapshot = it
                busError = null
            }.onFailure {
                busError = it.message ?: "バスの情報を取得できませんでした。"
            }
            busLoading = false
            delay(15_000)
        }
    }
    // The markers follow the snapshot and the picked bus.
    LaunchedEffect(busSnapshot, selectedBusTripId.value, busPicked.value, mapReady.value) {
        val snapshot = busSnapshot ?: return@LaunchedEffect
        if (mapReady.value) {
            callMapPage(webViewRef, "setBuses(${JSONObject.quote(snapshot.toMapJson(selectedBusTripId.value, busPicked.value))})")
        }
    }

    Box(Modifier.fillMaxSize().testTag("campus-map")) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = WebViewClient()
                    addJavascriptInterface(
                        CampusMapJsBridge(
                            this, context, initialQuery, mapReady, locationGranted, context, webViewRef,
                            stationComparison, focusManager, keyboard, searchText, searchFocused,
                            sheetExpanded, selectedDetail, busLiveVisible, selectedBusTripId, busPicked, gpsStatus,
                        ),
                        CampusMapBridgeName,
                    )
                    webViewRef.value = this
                    loadUrl(CampusMapPageUrl)
                }
            },
        )
        Column(
            modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(pelbeNixShape(14))
                    .background(colors.surface.copy(alpha = 0.96f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MapIconButton(UiSymbol.Back, "戻る", onBack)
                AppSearchField(
                    query = searchText.value,
                    onQueryChange = { searchText.value = it },
                    placeholder = "教室・建物を検索（例: A101, 図書館）",
                    modifier = Modifier
                        .weight(1f)
                        .testTag("campus-map-search")
                        .onFocusChanged { searchFocused.value = it.isFocused },
                )
                MapIconButton(UiSymbol.Search, "検索") {
                    runSearch(focusManager, keyboard, searchText, searchFocused, sheetExpanded, webViewRef, searchText.value)
                }
                MapIconButton(UiSymbol.Home, "現在地") {
                    if (hasLocationPermission(context)) {
                        locationGranted.value = true
                        pushCurrentGpsLocation(context, webViewRef, stationComparison, true, false)
                    } else {
                        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                }
                MapIconButton(UiSymbol.Clock, if (busLiveVisible.value) "バスを隠す" else "バスの現在地") {
                    busLiveVisible.value = !busLiveVisible.value
                    busCollapsed = false
                }
            }
            if (searchFocused.value) {
                PelbeNixCard(modifier = Modifier.testTag("campus-map-suggestions")) {
                    CampusBuildingCatalog.searchSuggestions(searchText.value, shortcuts).forEach { suggestion ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .clickable {
                                    runSearch(focusManager, keyboard, searchText, searchFocused, sheetExpanded, webViewRef, suggestion.query)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            PelbeNixTinyBadge(suggestion.badge, false)
                            Column(Modifier.weight(1f)) {
                                Text(suggestion.title, color = colors.primary, style = MaterialTheme.typography.bodyMedium)
                                Text(suggestion.subtitle, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            } else {
                todayTarget?.let { target ->
                    val label = when (target.status) {
                        TodayClassStatus.IN_PROGRESS -> "授業中（あと${target.minutesUntilEnd}分）"
                        TodayClassStatus.UPCOMING -> "次の授業（${target.minutesUntilStart}分後）"
                    }
                    Row(
                        modifier = Modifier
                            .clip(pelbeNixShape(10))
                            .background(colors.surface.copy(alpha = 0.94f))
                            .clickable {
                                runSearch(focusManager, keyboard, searchText, searchFocused, sheetExpanded, webViewRef, target.entry.location)
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PelbeNixTinyBadge("授業", true)
                        Text("$label ${target.entry.title}・${target.entry.location}", color = colors.primary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                gpsStatus.value?.let { gps ->
                    Text(
                        if (gps.onCampus) "現在地はキャンパス内です" else "キャンパスの正門まで約${gps.distanceToCampusMeters}m",
                        modifier = Modifier
                            .clip(pelbeNixShape(10))
                            .background(colors.surface.copy(alpha = 0.94f))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().safeDrawingPadding().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val comparison = stationComparison.value
            val detail = selectedDetail.value
            if (busLiveVisible.value) {
                CampusBusLiveSheet(
                    snapshot = busSnapshot,
                    error = busError,
                    loading = busLoading,
                    nowMinute = busNow.intValue,
                    selectedTripId = selectedBusTripId.value,
                    collapsed = busCollapsed,
                    onToggleCollapsed = { busCollapsed = !busCollapsed },
                    onSelect = { departure ->
                        selectedBusTripId.value = departure.tripId
                        busPicked.value = true
                    },
                    onRefresh = { busRefreshTick += 1 },
                    onDismiss = { busLiveVisible.value = false },
                )
            } else if (comparison != null) {
                StationWalkCard(comparison, webViewRef) { stationComparison.value = null }
            } else if (detail != null) {
                BuildingDetailCard(detail, sheetExpanded) {
                    callMapPage(webViewRef, "clearSelection()")
                }
            }
        }
    }
}

@Composable
private fun MapIconButton(symbol: UiSymbol, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(44.dp).semantics { contentDescription = description }) {
        AppIcon(symbol, Modifier.size(22.dp), LocalPelbeNixTheme.current.primary)
    }
}

/** A small label chip; `strong` fills it with the action colour. */
@Composable
internal fun PelbeNixTinyBadge(text: String, strong: Boolean) {
    val colors = LocalPelbeNixTheme.current
    Text(
        text,
        modifier = Modifier
            .clip(pelbeNixShape(6))
            .background(if (strong) colors.actionSurface else colors.surfaceTint)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (strong) colors.onActionSurface else colors.primary,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

@Composable
private fun BuildingDetailCard(
    detail: SelectedCampusBuildingUi,
    sheetExpanded: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    val colors = LocalPelbeNixTheme.current
    PelbeNixCard(modifier = Modifier.testTag("campus-map-building"), onClick = { sheetExpanded.value = !sheetExpanded.value }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PelbeNixTinyBadge(detail.code, true)
            Column(Modifier.weight(1f)) {
                Text(detail.name, color = colors.primary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text("${detail.areaLabel}・${detail.altName}", color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
            MapIconButton(UiSymbol.Close, "閉じる", onClose)
        }
        detail.matchedQuery?.let { query ->
            Text(
                "「$query」${detail.matchedFloor?.let { "は${it}階" } ?: "はこの建物"}（${detail.floors}階建て）",
                color = colors.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (detail.walkMinutes != null && detail.distanceMeters != null) {
            Text(
                "${detail.originName}から徒歩約${detail.walkMinutes}分（${detail.distanceMeters}m・上り${detail.climbMeters}m）",
                color = colors.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "労力 ${"★".repeat(detail.effortStars)}${"☆".repeat((5 - detail.effortStars).coerceAtLeast(0))} ${detail.effortLabel}・約${detail.kcal}kcal",
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (sheetExpanded.value) {
            Text(detail.desc, color = colors.primary, style = MaterialTheme.typography.bodySmall)
            Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                detail.floorGuide.forEach { line ->
                    Text(line, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun StationWalkCard(
    comparison: StationWalkComparisonUi,
    webViewRef: MutableState<WebView?>,
    onClose: () -> Unit,
) {
    val colors = LocalPelbeNixTheme.current
    PelbeNixCard(modifier = Modifier.testTag("campus-map-station")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${comparison.anchorName} → ${comparison.stationName}",
                Modifier.weight(1f),
                color = colors.primary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            MapIconButton(UiSymbol.Close, "閉じる", onClose)
        }
        comparison.routes.forEachIndexed { index, route ->
            val selected = index == comparison.selectedIndex
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(pelbeNixShape(8))
                    .background(if (selected) colors.surfaceTint else colors.surface)
                    .clickable { callMapPage(webViewRef, "selectStationRoute($index)") }
                    .padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PelbeNixTinyBadge(route.shortTitle, selected)
                Column(Modifier.weight(1f)) {
                    Text("約${route.minutes}分・${route.distanceMeters}m", color = colors.primary, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "上り${route.climbMeters}m・下り${route.descentMeters}m・階段${route.stairSegments}か所・${route.effortLabel}",
                        color = colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Runs one call on the page's CampusMap object; nothing happens before the WebView exists. */
internal fun callMapPage(webViewRef: MutableState<WebView?>, call: String) {
    webViewRef.value?.evaluateJavascript("window.CampusMap && CampusMap.$call;", null)
}

internal fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Sends the newest known position to the page. `center` moves the map to it; `silent` skips the
 * notice when no position is known. An open station comparison is recomputed from the position.
 */
@SuppressLint("MissingPermission")
internal fun pushCurrentGpsLocation(
    context: Context,
    webViewRef: MutableState<WebView?>,
    stationComparison: MutableState<StationWalkComparisonUi?>,
    center: Boolean,
    silent: Boolean,
) {
    if (!hasLocationPermission(context)) return
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
    val location: Location? = runCatching {
        manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }.getOrNull()
    if (location == null) {
        if (!silent) Toast.makeText(context, "現在地を取得できませんでした", Toast.LENGTH_SHORT).show()
        return
    }
    callMapPage(
        webViewRef,
        "setUserLocation(${location.latitude}, ${location.longitude}, $center, ${stationComparison.value != null})",
    )
}

/**
 * Searches the map: the classroom rules name the building and floor; the page itself knows the
 * station and the gates. The search field closes and shows the query.
 */
internal fun runSearch(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchText: MutableState<String>,
    searchFocused: MutableState<Boolean>,
    sheetExpanded: MutableState<Boolean>,
    webViewRef: MutableState<WebView?>,
    query: String,
) {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return
    focusManager.clearFocus()
    keyboard?.hide()
    searchText.value = trimmed
    searchFocused.value = false
    sheetExpanded.value = false
    val match = CampusBuildingCatalog.resolveClassroom(trimmed)
    callMapPage(
        webViewRef,
        "search(${JSONObject.quote(trimmed)}, ${JSONObject.quote(match?.buildingId.orEmpty())}, ${match?.floor ?: -1})",
    )
}

private fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key)
private fun JSONObject.optNullableInt(key: String): Int? = if (isNull(key) || !has(key)) null else optInt(key)
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** The page's selected-building JSON, or null for "null", blank or unreadable text. */
internal fun parseSelectedBuildingJson(rawJson: String): SelectedCampusBuildingUi? = runCatching {
    if (rawJson.isBlank() || rawJson == "null") return null
    val o = JSONObject(rawJson)
    SelectedCampusBuildingUi(
        id = o.getString("id"),
        code = o.optString("code"),
        name = o.optString("name"),
        altName = o.optString("altName"),
        areaLabel = o.optString("areaLabel"),
        floors = o.optInt("floors"),
        height = o.optInt("height"),
        desc = o.optString("desc"),
        floorGuide = o.optJSONArray("floorGuide").strings(),
        matchedQuery = o.optNullableString("matchedQuery"),
        matchedFloor = o.optNullableInt("matchedFloor"),
        originName = o.optString("originName"),
        distanceMeters = o.optNullableInt("distanceMeters"),
        walkMinutes = o.optNullableInt("walkMinutes"),
        stairSegments = o.optInt("stairSegments"),
        climbMeters = o.optInt("climbMeters"),
        descentMeters = o.optInt("descentMeters"),
        maxGradePct = o.optInt("maxGradePct"),
        effortScore = o.optInt("effortScore"),
        effortStars = o.optInt("effortStars"),
        effortLabel = o.optString("effortLabel"),
        kcal = o.optInt("kcal"),
        isUserOnCampus = o.optBoolean("isUserOnCampus"),
    )
}.getOrNull()

/** The page's station walking comparison, or null when it is cleared or unreadable. */
internal fun parseStationWalkJson(rawJson: String): StationWalkComparisonUi? = runCatching {
    if (rawJson.isBlank() || rawJson == "null") return null
    val o = JSONObject(rawJson)
    val routes = o.getJSONArray("routes")
    StationWalkComparisonUi(
        direction = o.optString("direction"),
        anchorKey = o.optString("anchorKey"),
        anchorName = o.optString("anchorName"),
        selectedBuildingLabel = o.optString("selectedBuildingLabel"),
        isUserOnCampus = o.optBoolean("isUserOnCampus"),
        stationName = o.optString("stationName"),
        selectedIndex = o.optInt("selectedIndex"),
        routes = (0 until routes.length()).map { index ->
            val r = routes.getJSONObject(index)
            StationWalkRouteUi(
                id = r.optString("id"),
                title = r.optString("title"),
                shortTitle = r.optString("shortTitle"),
                subtitle = r.optString("subtitle"),
                distanceMeters = r.optInt("distanceMeters"),
                minutes = r.optInt("minutes"),
                climbMeters = r.optInt("climbMeters"),
                descentMeters = r.optInt("descentMeters"),
                stairSegments = r.optInt("stairSegments"),
                maxGradePct = r.optInt("maxGradePct"),
                effortScore = r.optInt("effortScore"),
                effortStars = r.optInt("effortStars"),
                effortLabel = r.optString("effortLabel"),
                kcal = r.optInt("kcal"),
            )
        },
    ).takeIf { it.routes.isNotEmpty() }
}.getOrNull()

/** The page's GPS status, or null when unreadable. */
internal fun parseGpsStatusJson(rawJson: String): GpsStatusUi? = runCatching {
    if (rawJson.isBlank() || rawJson == "null") return null
    val o = JSONObject(rawJson)
    GpsStatusUi(
        onCampus = o.getBoolean("onCampus"),
        distanceToCampusMeters = o.optInt("distanceToCampusMeters"),
        originName = o.optString("originName"),
    )
}.getOrNull()
