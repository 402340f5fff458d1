package com.example.wakayamaportal.hub

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Card
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.storage.SavedWeatherPlace
import com.example.wakayamaportal.ui.theme.ModalBottomSheet
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.update.AppUpdateInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HomeTab(
    uiState: HubUiState,
    onOpenTask: (HubTask) -> Unit,
    onOpenShortcut: (HomeShortcut) -> Unit,
    onDeleteManualTask: (String) -> Unit,
    onToggleTaskImportant: (String) -> Unit,
    onToggleTaskDone: (String) -> Unit,
    sharedBuild: Boolean,
    aiUnlocked: Boolean,
    onSharedAiUnlockedChanged: (Boolean) -> Unit,
    appUpdateInfo: AppUpdateInfo?,
    appUpdateStatus: String,
    appUpdateBusy: Boolean,
    onCheckAppUpdate: () -> Unit,
    onInstallAppUpdate: (AppUpdateInfo) -> Unit,
    modifier: Modifier = Modifier,
    featureCommands: List<FeatureCommand> = emptyList(),
    onUpdateManualTask: ((taskId: String, title: String, courseTitle: String, dueAtMillis: Long?, entryKind: String, weekdays: List<String>, periods: String) -> Unit)? = null,
) {
    val nowMillis = effectiveNowMillis()
    // Moodle event variants are collapsed before the active filter, so each task is counted once.
    val currentTasks = uiState.tasks.collapseMoodleEventVariants().filterActiveMoodleTasks(nowMillis)
    // Manual and important tasks, plus anything due within the next 7 days.
    val upcomingTasks = currentTasks
        .filter { task ->
            task.isManualTask ||
                task.isImportant ||
                task.dueAtMillis?.let { dueAt -> dueAt <= nowMillis + 604_800_000L } == true
        }
        .sortedWith(dueFirstSort)
        .take(3)
    val todayDateKey = formatScheduleDateKey(nowMillis)
    // Keyed on weekSchedule, so new schedule data resets the view to the first week.
    var scheduleWeekOffset by rememberSaveable(uiState.weekSchedule) { mutableIntStateOf(0) }
    // At most one week ahead is reachable. For example, 14 days gives min(1, 13 / 7) = 1, 10 days
    // gives 1, 7 days gives 0, and an empty schedule gives 0.
    val maxVisibleScheduleWeek = minOf(1, (uiState.weekSchedule.size - 1).coerceAtLeast(0) / 7)
    // Keeps the offset in range if the schedule shrinks below the week being shown.
    if (scheduleWeekOffset > maxVisibleScheduleWeek) scheduleWeekOffset = maxVisibleScheduleWeek
    val visibleWeek = uiState.weekSchedule.drop(scheduleWeekOffset * 7).take(7).map { it.copy(isToday = it.dateKey == todayDateKey) }
    val previousBoundaryDay = if (scheduleWeekOffset > 0) uiState.weekSchedule.drop((scheduleWeekOffset - 1) * 7).take(7).lastOrNull()?.let { it.copy(isToday = it.dateKey == todayDateKey) } else null
    // There is no next preview on the last reachable week, so the pager cannot run past
    // maxVisibleScheduleWeek.
    val nextBoundaryDay = uiState.weekSchedule.drop((scheduleWeekOffset + 1) * 7).firstOrNull()?.takeIf { scheduleWeekOffset < maxVisibleScheduleWeek }?.let { it.copy(isToday = it.dateKey == todayDateKey) }
    // Page 0 holds the previous week's last day when one exists, so every day of the visible week
    // sits one page later.
    val firstPreviewIndex = if (previousBoundaryDay != null) 1 else 0
    // Falls back to the first day when today is not in the visible week.
    val initialDayPage = visibleWeek.indexOfFirst { it.isToday }.takeIf { it >= 0 } ?: 0
    // For example, offset 0 with 14 days gives 7 days plus a next preview, 8 pages. Offset 1 gives
    // a previous preview plus 7 days, also 8 pages.
    val dayPagerState = rememberPagerState(
        initialPage = initialDayPage + firstPreviewIndex,
        pageCount = { visibleWeek.size + (if (previousBoundaryDay != null) 1 else 0) + (if (nextBoundaryDay != null) 1 else 0) },
    )
    var pendingDayPageAfterWeekChange by remember { mutableStateOf<Int?>(null) }
    var appliedScheduleWeekOffset by rememberSaveable { mutableStateOf<Int?>(null) }
    var deleteTarget by remember { mutableStateOf<HubTask?>(null) }
    var selected by remember { mutableStateOf<HubTask?>(null) }
    val context = LocalContext.current
    val placeStore = remember { PhonePreferences(context) }
    var placeError by remember { mutableStateOf<String?>(null) }
    // If loading the saved place fails, it is treated as no place, and the message is kept for the
    // weather sheet.
    var savedPlace by remember {
        mutableStateOf<SavedWeatherPlace?>(
            runCatching { placeStore.place() }.onFailure { placeError = it.message }.getOrNull(),
        )
    }
    var manager by remember { mutableStateOf(false) }
    val weatherRepository = remember { WeatherRepository(context.applicationContext) }
    var snapshot by remember { mutableStateOf<WeatherSnapshot?>(null) }
    var weatherLoading by remember { mutableStateOf(false) }
    var weatherError by remember { mutableStateOf<String?>(null) }
    var weatherRequestCount by remember { mutableIntStateOf(0) }
    var forceWeatherRefresh by remember { mutableStateOf(false) }
    var askedPermission by remember { mutableStateOf(false) }
    var weatherSheetOpen by rememberSaveable { mutableStateOf(false) }
    // A stored mode name that no longer matches an enum entry falls back to CAMPUS and surfaces
    // the error in the weather sheet.
    var weatherMode by rememberSaveable {
        mutableStateOf(
            runCatching { WeatherLocationMode.valueOf(placeStore.weatherMode()) }.getOrElse {
                placeError = it.message
                WeatherLocationMode.CAMPUS
            },
        )
    }
    var aiGuide by remember { mutableStateOf(false) }
    var aiRequestBusy by remember { mutableStateOf(false) }
    var aiRequestStatus by remember { mutableStateOf("利用申請後、運営者が承認するとここから状態を確認できます。") }
    val sharedPreferences = remember(context) { context.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE) }
    // Hiding the card is persisted, so it stays hidden across launches.
    var aiPlusCardHidden by remember { mutableStateOf(sharedPreferences.getBoolean("home_ai_plus_card_hidden", false)) }
    val showAiGuideHint = !aiUnlocked && !aiPlusCardHidden
    val scope = rememberCoroutineScope()
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        askedPermission = true
        weatherRequestCount += 1
    }

    // Scrolls only when the shown week differs from the last one applied. Later recompositions
    // then leave the user's page alone. appliedScheduleWeekOffset is saveable, so a restore does
    // not jump back to today. A swipe-driven change uses the pending day; otherwise it uses today.
    LaunchedEffect(scheduleWeekOffset, initialDayPage + firstPreviewIndex, visibleWeek.size, previousBoundaryDay, nextBoundaryDay) {
        if (visibleWeek.isEmpty()) return@LaunchedEffect
        if (appliedScheduleWeekOffset != scheduleWeekOffset) {
            val target = pendingDayPageAfterWeekChange?.coerceIn(0, visibleWeek.lastIndex) ?: initialDayPage
            pendingDayPageAfterWeekChange = null
            // The clamp guards against a page count that has not yet caught up with the new week's
            // previews.
            dayPagerState.scrollToPage((target + firstPreviewIndex).coerceIn(0, dayPagerState.pageCount - 1))
            appliedScheduleWeekOffset = scheduleWeekOffset
        }
    }

    // Swiping onto a boundary preview page switches to the neighbouring week.
    LaunchedEffect(dayPagerState.settledPage, visibleWeek.size, previousBoundaryDay, nextBoundaryDay) {
        when {
            previousBoundaryDay != null && dayPagerState.settledPage == 0 -> {
                pendingDayPageAfterWeekChange = visibleWeek.lastIndex
                dayPagerState.requestScrollToPage(visibleWeek.lastIndex)
                scheduleWeekOffset = (scheduleWeekOffset - 1).coerceAtLeast(0)
            }
            // The trailing preview page is the first index past the visible week, including the
            // leading preview when there is one.
            nextBoundaryDay != null && dayPagerState.settledPage == visibleWeek.size + firstPreviewIndex -> {
                pendingDayPageAfterWeekChange = 0
                dayPagerState.requestScrollToPage(1)
                scheduleWeekOffset = (scheduleWeekOffset + 1).coerceAtMost(maxVisibleScheduleWeek)
            }
        }
    }

    LaunchedEffect(
        weatherRequestCount,
        weatherMode,
        savedPlace,
    ) {
        val granted = hasWeatherLocationPermission(context)
        // Permission is requested at most once while this screen stays composed. The launcher
        // result sets askedPermission and bumps weatherRequestCount, so this effect runs again.
        // After a denial it falls through to the campus position.
        if (weatherMode == WeatherLocationMode.CURRENT && !granted && !askedPermission) {
            permissionLauncher.launch(arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"))
            return@LaunchedEffect
        }
        weatherLoading = true
        weatherError = null
        val location = if (weatherMode == WeatherLocationMode.CURRENT && granted) bestLastKnownWeatherLocation(context) else null
        val place = savedPlace
        val useSaved = weatherMode == WeatherLocationMode.SAVED && place != null
        // Campus is used in CAMPUS mode. It is also the fallback for SAVED mode with no place, and
        // for CURRENT mode when there is no permission or no last known location. In those cases
        // the coordinates below and the campus label go together.
        val useCampus = weatherMode == WeatherLocationMode.CAMPUS || (!useSaved && location == null)
        val lat = when {
            useSaved -> place!!.latitude
            location != null && !useCampus -> location.latitude
            else -> 34.2655
        }
        val lon = when {
            useSaved -> place!!.longitude
            location != null && !useCampus -> location.longitude
            else -> 135.1516
        }
        val name = when {
            useSaved -> place!!.name
            useCampus -> "和歌山大学周辺"
            else -> withContext(Dispatchers.IO) { placeLabel(context, lat, lon) }
        }
        // The flag is read and then cleared, so one explicit mode pick bypasses the cache once.
        // Later runs use a fresh cache again.
        val forced = forceWeatherRefresh
        val freshCache = if (forced) null else weatherRepository.loadFreshCached(lat, lon)
        forceWeatherRefresh = false
        if (freshCache != null) {
            snapshot = freshCache
            weatherLoading = false
        } else {
            // The last cached weather shows, marked stale, while the network fetch runs. If the
            // fetch fails, it stays on screen.
            snapshot = weatherRepository.loadCached(lat, lon)?.copy(isStale = true)
            val fetched = withContext(Dispatchers.IO) { weatherRepository.fetch(lat, lon, name, useCampus) }
            weatherLoading = false
            fetched
                .onSuccess {
                    snapshot = it
                }
                .onFailure {
                    // The message depends on whether a stale snapshot is still visible.
                    weatherError = if (snapshot != null) {
                        "更新できないため保存済みの天気を表示中"
                    } else {
                        "天気を取得できませんでした"
                    }
                }
        }
    }

    val colors = LocalHubTheme.current
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .pelbeNixBackdrop(LocalHubTheme.current)
            .statusBarsPadding()
            .padding(horizontal = ScreenPadding),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The card stays visible while a check is busy, even before any update info exists.
        if (appUpdateInfo != null || appUpdateBusy) {
            item(key = "app_update") {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(appUpdateStatus)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = onCheckAppUpdate, enabled = !appUpdateBusy) { Text("更新を確認") }
                            if (appUpdateInfo != null) {
                                TextButton(onClick = { onInstallAppUpdate(appUpdateInfo) }, enabled = !appUpdateBusy) { Text("更新する") }
                            }
                        }
                    }
                }
            }
        }
        if (showAiGuideHint) {
            item(key = "ai_plus") {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(aiRequestStatus)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { aiGuide = true }, enabled = !aiRequestBusy) { Text("詳しく見る") }
                            TextButton(onClick = {
                                aiPlusCardHidden = true
                                sharedPreferences.edit().putBoolean("home_ai_plus_card_hidden", true).apply()
                            }) { Text("非表示") }
                        }
                    }
                }
            }
        }
        item(key = "weather") {
            Card(Modifier.fillMaxWidth().clickable { weatherSheetOpen = true }) {
                Text(
                    text = weatherError ?: if (weatherLoading) "天気を取得中" else weatherMode.name,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        item(key = "schedule") {
            HorizontalPager(state = dayPagerState, modifier = Modifier.fillMaxWidth()) { page ->
                val day = when {
                    // Any page past the visible week maps to the next-week preview.
                    previousBoundaryDay != null && page == 0 -> previousBoundaryDay
                    else -> visibleWeek.getOrNull(page - firstPreviewIndex) ?: nextBoundaryDay
                }
                if (day != null) Text(day.dateKey, Modifier.padding(16.dp))
            }
        }
        items(upcomingTasks, key = { it.id }) { task ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpenTask(task) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(task.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = { onToggleTaskImportant(task.id) }) { Text(if (task.isImportant) "★" else "☆") }
                TextButton(onClick = { onToggleTaskDone(task.id) }) { Text("完了") }
                // Editing needs the optional update callback, but any manual task can be deleted.
                if (task.isManualTask && onUpdateManualTask != null) {
                    TextButton(onClick = { selected = task }) { Text("編集") }
                }
                if (task.isManualTask) {
                    TextButton(onClick = { deleteTarget = task }) { Text("削除") }
                }
            }
        }
    }

    if (weatherSheetOpen) {
        ModalBottomSheet(
            onDismissRequest = { weatherSheetOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.background,
        ) {
            WeatherLocationMode.entries.forEach { mode ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        weatherMode = mode
                        placeStore.setWeatherMode(mode.name)
                        // Choosing SAVED without a saved place opens the place editor. Weather
                        // falls back to campus until a place is saved.
                        if (mode == WeatherLocationMode.SAVED && savedPlace == null) manager = true
                        snapshot = null
                        weatherError = null
                        forceWeatherRefresh = true
                        // The counter is bumped because picking the already-active mode changes no
                        // other effect key, and the refresh must still run.
                        weatherRequestCount += 1
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = weatherMode == mode, onClick = null)
                    Text(mode.name)
                }
            }
            TextButton(onClick = { manager = true }) { Text(savedPlace?.name ?: "地点を設定") }
            placeError?.let { Text(it) }
        }
    }

    if (manager) {
        WeatherPlaceEditor(
            savedPlace,
            { manager = false },
            { place ->
                runCatching { placeStore.setPlace(place) }
                    .onSuccess {
                        // State changes only after the place is stored. A failed write leaves the
                        // editor open with the error shown.
                        savedPlace = place
                        weatherMode = WeatherLocationMode.SAVED
                        placeStore.setWeatherMode(WeatherLocationMode.SAVED.name)
                        manager = false
                        placeError = null
                    }
                    .onFailure { placeError = it.message }
            },
            Modifier,
            placeError,
        )
    }

    selected?.let { task ->
        if (onUpdateManualTask != null) {
            // Visibility is reloaded only when the course list changes. A load failure falls back
            // to default visibility.
            val courseVisibility = remember(uiState.courses) {
                runCatching { CourseVisibilityStore(context).load() }.getOrDefault(CourseVisibility())
            }
            // Blank titles are dropped, and duplicates keep their first course. The list is sorted
            // case-insensitively with Japanese locale rules.
            val courseOptions = uiState.courses
                .mapNotNull { course ->
                    course.title.trim().takeUnless { it.isBlank() }?.let { title ->
                        ManualCourseOption(title, course.url, courseVisibility.isHidden(title))
                    }
                }
                .distinctBy { it.title }
                .sortedBy { it.title.lowercase(Locale.JAPAN) }
            ManualTaskDialog(
                courseOptions,
                task,
                { selected = null },
                { title, courseTitle, dueAtMillis, entryKind, weekdays, periods ->
                    onUpdateManualTask(task.id, title, courseTitle, dueAtMillis, entryKind, weekdays, periods)
                    selected = null
                },
            )
        }
    }

    deleteTarget?.let { task ->
        DeleteManualTaskDialog(
            task,
            { deleteTarget = null },
            {
                onDeleteManualTask(task.id)
                deleteTarget = null
            },
        )
    }

    if (aiGuide) SharedAiFeatureGuideDialog({ aiGuide = false }, { onSharedAiUnlockedChanged(true); aiGuide = false }, false)
}
