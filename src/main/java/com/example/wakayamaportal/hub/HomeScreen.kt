/*
 * Renders the hub's home tab as one lazy list: an update notice, an optional AI intro card, a
 * dated header with a weather preview, a paged schedule of up to two weeks, a short list of
 * upcoming tasks and a shortcuts card, along with the dialogs and the weather sheet these can
 * open. HomeTab holds all screen state in remembered MutableState holders. It passes the holders
 * themselves, not their values, to HomeScreenDashboard, HomeTabSheetContent and the small item
 * helpers, which read and write them through tiny getter and setter functions. A single
 * LaunchedEffect loads the weather, keyed on a request counter, the location mode and the saved
 * place. The sheet, the permission callback and the place editor ask for a reload by changing one
 * of those keys. Two other effects keep the day pager and the chosen week in step when the user
 * swipes onto a preview day from the neighbouring week.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.example.wakayamaportal.storage.PhonePreferences
import com.example.wakayamaportal.storage.SavedWeatherPlace
import com.example.wakayamaportal.ui.theme.ModalBottomSheet
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import com.example.wakayamaportal.update.AppUpdateInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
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
    // Reads the clock once per composition. The task filter, the seven-day window, today's date
    // key and the header date all use this single value, so they agree with each other.
    val nowMillis = effectiveNowMillis()
    // currentTasks feeds the task card's totals. The short list below is built from it. The
    // constant 604_800_000 ms equals 7 × 24 × 60 × 60 × 1000. Matching tasks are sorted with
    // DueFirstSort and cut to at most three rows.
    val currentTasks = uiState.tasks.collapseMoodleEventVariants().filterActiveMoodleTasks(nowMillis)
    // Manual and important tasks, plus anything due within the next 7 days.
    val upcomingTasks = currentTasks
        .filter { task ->
            task.isManualTask() ||
                task.isImportant ||
                task.dueAtMillis?.let { dueAt -> dueAt <= nowMillis + 604_800_000L } == true
        }
        .sortedWith(DueFirstSort)
        .take(3)
    // The isToday flag on each shown day is overwritten by comparing that day's dateKey with this
    // key. The flag stored in uiState is never used.
    val todayDateKey = formatScheduleDateKey(nowMillis)
    // Because the state is keyed on uiState.weekSchedule, the week offset resets to 0 whenever a
    // new schedule list arrives. Otherwise it survives recreation.
    val scheduleWeekOffsetState = rememberSaveable(uiState.weekSchedule) { mutableIntStateOf(0) }
    var scheduleWeekOffset by scheduleWeekOffsetState
    // Only offsets 0 and 1 can ever be shown. Examples: 14 days gives 13 / 7 = 1. 7 days gives 6 /
    // 7 = 0. An empty list gives 0. 30 days gives 29 / 7 = 4, which is capped to 1.
    val maxVisibleScheduleWeek = minOf(1, (uiState.weekSchedule.size - 1).coerceAtLeast(0) / 7)
    // Pulls the offset back into range if the schedule shrank. This runs during composition, so
    // visibleWeek below already uses the clamped offset.
    if (scheduleWeekOffset > maxVisibleScheduleWeek) scheduleWeekOffset = maxVisibleScheduleWeek
    // Takes days offset×7 through offset×7+6. The week can have fewer than seven days when the
    // list runs out. For example, 10 days at offset 1 gives 3 days.
    val visibleWeek = uiState.weekSchedule.drop(scheduleWeekOffset * 7).take(7).map { it.copy(isToday = it.dateKey == todayDateKey) }
    // This is the last day of the previous week, shown as a leading preview page. It is null on
    // week 0.
    val previousBoundaryDay = if (scheduleWeekOffset > 0) uiState.weekSchedule.drop((scheduleWeekOffset - 1) * 7).take(7).lastOrNull()?.let { it.copy(isToday = it.dateKey == todayDateKey) } else null
    // This is the first day after the visible week, shown as a trailing preview page. Since the
    // maximum offset is 1, it appears only on week 0, and only when at least 8 days exist.
    val nextBoundaryDay = uiState.weekSchedule.drop((scheduleWeekOffset + 1) * 7).firstOrNull()?.takeIf { scheduleWeekOffset < maxVisibleScheduleWeek }?.let { it.copy(isToday = it.dateKey == todayDateKey) }
    // Shifts a day's index in visibleWeek to its page number in the pager, because a leading
    // preview takes page 0.
    val firstPreviewIndex = if (previousBoundaryDay != null) 1 else 0
    // The index of today within the visible week. It falls back to the first day when today is not
    // in this week.
    val initialDayPage = visibleWeek.indexOfFirst { it.isToday }.takeIf { it >= 0 } ?: 0
    // Pages are laid out as an optional leading preview, then the week's days, then an optional
    // trailing preview. For example, week 0 of a 14-day schedule has 7 + 0 + 1 = 8 pages, and page
    // 7 previews day 0 of week 1. The pageCount lambda reads these values again each time it is
    // called.
    val dayPagerState = rememberPagerState(
        initialPage = initialDayPage + firstPreviewIndex,
        pageCount = { visibleWeek.size + (if (previousBoundaryDay != null) 1 else 0) + (if (nextBoundaryDay != null) 1 else 0) },
    )
    // Holds the day index to land on in the new week after a swipe changes weeks. When it is null,
    // the first effect lands on today or on the first day.
    var pendingDayPageAfterWeekChange by remember { mutableStateOf<Int?>(null) }
    // Records the week offset the pager was last positioned for. It starts as null, so the first
    // effect run positions the pager once. Because it is saveable, recreation with the same offset
    // does not scroll again.
    var appliedScheduleWeekOffset by rememberSaveable { mutableStateOf<Int?>(null) }
    // deleteTarget and selected each hold a task while its dialog is open. Setting either back to
    // null closes that dialog.
    val deleteTargetState = remember { mutableStateOf<HubTask?>(null) }
    var deleteTarget by deleteTargetState
    val selectedState = remember { mutableStateOf<HubTask?>(null) }
    var selected by selectedState
    val context = LocalContext.current
    // The saved place and the weather mode are read from this store below. Mode selection and the
    // place editor write to it.
    val placeStore = remember { PhonePreferences(context) }
    val placeErrorState = remember { mutableStateOf<String?>(null) }
    var placeError by placeErrorState
    // If reading the saved place fails, the state starts as null. The failure message goes into
    // placeError, which the sheet and the place editor display.
    val savedPlaceState = remember {
        mutableStateOf<SavedWeatherPlace?>(
            runCatching { placeStore.place() }.onFailure { placeError = it.message }.getOrNull(),
        )
    }
    val savedPlace by savedPlaceState
    // manager controls whether the place editor is open. The sheet's edit-place action sets it to
    // true.
    val managerState = remember { mutableStateOf(false) }
    var manager by managerState
    // Both cache reads below look up snapshots by latitude and longitude.
    val weatherRepository = remember { WeatherRepository(context.applicationContext) }
    val snapshotState = remember { mutableStateOf<WeatherSnapshot?>(null) }
    var snapshot by snapshotState
    val weatherLoadingState = remember { mutableStateOf(false) }
    var weatherLoading by weatherLoadingState
    val weatherErrorState = remember { mutableStateOf<String?>(null) }
    var weatherError by weatherErrorState
    // Incrementing this counter restarts the weather effect. The permission result and the sheet's
    // refresh button both increment it.
    val weatherRequestCountState = remember { mutableIntStateOf(0) }
    var weatherRequestCount by weatherRequestCountState
    // A one-shot flag. When it is set, the next weather run skips the fresh cache and clears the
    // flag.
    val forceWeatherRefreshState = remember { mutableStateOf(false) }
    var forceWeatherRefresh by forceWeatherRefreshState
    // After the permission dialog has returned once, CURRENT mode no longer prompts. This is a
    // plain remember, so the flag resets when HomeTab leaves composition.
    var askedPermission by remember { mutableStateOf(false) }
    val weatherSheetOpenState = rememberSaveable { mutableStateOf(false) }
    var weatherSheetOpen by weatherSheetOpenState
    // Parses the stored mode name with valueOf, which throws for an unknown name. Any failure,
    // whether reading or parsing, falls back to CAMPUS and records the message in placeError.
    val weatherModeState = rememberSaveable {
        mutableStateOf(
            runCatching { WeatherLocationMode.valueOf(placeStore.weatherMode()) }.getOrElse {
                placeError = it.message
                WeatherLocationMode.CAMPUS
            },
        )
    }
    val weatherMode by weatherModeState
    // aiGuide opens SharedAiFeatureGuideDialog at the bottom of HomeTab. The AI card's details
    // action sets it.
    val aiGuideState = remember { mutableStateOf(false) }
    var aiGuide by aiGuideState
    // Holds true while an approval check runs. The AI card checks it so that a second tap does not
    // start a second check.
    val aiRequestBusyState = remember { mutableStateOf(false) }
    val aiRequestStatusState = remember { mutableStateOf("利用申請後、運営者が承認するとここから状態を確認できます。") }
    // The preferences read and written here come from the private "wakayama_hub_ui" file. The
    // hidden-card key is read only once, when this state is first remembered.
    val sharedPreferences = remember(context) { context.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE) }
    val aiPlusCardHiddenState = remember { mutableStateOf(sharedPreferences.getBoolean("home_ai_plus_card_hidden", false)) }
    val aiPlusCardHidden by aiPlusCardHiddenState
    // The AI card is listed only while AI is locked and the user has not dismissed the card.
    val showAiGuideHint = !aiUnlocked && !aiPlusCardHidden
    // This scope is tied to HomeTab's composition. The AI check and the schedule strip taps launch
    // coroutines in it, and those are cancelled when the tab leaves composition.
    val scope = rememberCoroutineScope()
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Whether or not permission was granted, the effect is marked as asked and rerun. It then
        // either reads the location or falls back to the campus coordinates.
        askedPermission = true
        weatherRequestCount += 1
    }

    // Positions the pager after the week offset changes. Example: a swipe from week 0 leaves
    // pending at 0. Week 1 has a leading preview, so the pager scrolls to page 0 + 1 = 1. If
    // pending is null, it lands on initialDayPage.
    LaunchedEffect(scheduleWeekOffset, initialDayPage + firstPreviewIndex, visibleWeek.size, previousBoundaryDay, nextBoundaryDay) {
        // With no days there are no pages to scroll to. The applied offset stays unset until a
        // schedule arrives.
        if (visibleWeek.isEmpty()) return@LaunchedEffect
        if (appliedScheduleWeekOffset != scheduleWeekOffset) {
            // Clears the pending index after reading it, so a later week change made with the
            // header controls lands on today instead of on a stale index.
            val target = pendingDayPageAfterWeekChange?.coerceIn(0, visibleWeek.lastIndex) ?: initialDayPage
            pendingDayPageAfterWeekChange = null
            // Clamped to the current page count. This matters when the new week is shorter than
            // the index that was carried over.
            dayPagerState.scrollToPage((target + firstPreviewIndex).coerceIn(0, dayPagerState.pageCount - 1))
            // Recording the offset here lets the settled-page effect react again. Until this line
            // runs, that effect ignores settled pages.
            appliedScheduleWeekOffset = scheduleWeekOffset
        }
    }

    // Swiping onto a boundary preview page switches to the neighbouring week. Until a week change
    // has scrolled the pager (appliedScheduleWeekOffset), the settled page still belongs to the
    // previous week and must not switch back.
    LaunchedEffect(dayPagerState.settledPage, visibleWeek.size, previousBoundaryDay, nextBoundaryDay, appliedScheduleWeekOffset) {
        if (appliedScheduleWeekOffset != scheduleWeekOffset) return@LaunchedEffect
        when {
            // Example: on week 1, settling on the leading preview sets pending to 6 and the offset
            // to 0. Week 0 has no leading preview, so the first effect lands on page 6, the same
            // day the preview showed.
            previousBoundaryDay != null && dayPagerState.settledPage == 0 -> {
                pendingDayPageAfterWeekChange = visibleWeek.lastIndex
                // requestScrollToPage moves the pager off the preview page without suspending. The
                // first effect decides the final position once the offset has changed.
                dayPagerState.requestScrollToPage(visibleWeek.lastIndex)
                scheduleWeekOffset = (scheduleWeekOffset - 1).coerceAtLeast(0)
            }
            // The trailing preview sits at page visibleWeek.size + firstPreviewIndex. For week 0
            // with seven days and no leading preview, that is page 7. Landing on day 0 of the next
            // week means page 1, since that week gains a leading preview.
            nextBoundaryDay != null && dayPagerState.settledPage == visibleWeek.size + firstPreviewIndex -> {
                pendingDayPageAfterWeekChange = 0
                dayPagerState.requestScrollToPage(1)
                scheduleWeekOffset = (scheduleWeekOffset + 1).coerceAtMost(maxVisibleScheduleWeek)
            }
        }
    }

    // Any change to a key cancels the run in progress and starts a new one. The counter is what
    // lets an explicit refresh or a permission result trigger a run without changing mode or
    // place.
    LaunchedEffect(
        weatherRequestCount,
        weatherMode,
        savedPlace,
    ) {
        val granted = context.hasWeatherLocationPermission()
        // The permission is requested only once, in CURRENT mode. The early return leaves the
        // loading and error state untouched until the launcher callback reruns the effect.
        if (weatherMode == WeatherLocationMode.CURRENT && !granted && !askedPermission) {
            permissionLauncher.launch(arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"))
            return@LaunchedEffect
        }
        weatherLoading = true
        weatherError = null
        // The location is read only in CURRENT mode with permission granted, and it may still be
        // null. In every other case it stays null.
        val location = if (weatherMode == WeatherLocationMode.CURRENT && granted) context.bestLastKnownWeatherLocation() else null
        val place = savedPlace
        val useSaved = weatherMode == WeatherLocationMode.SAVED && place != null
        // The campus location is used in CAMPUS mode, in SAVED mode with no saved place, and in
        // CURRENT mode when no location is available.
        val useCampus = weatherMode == WeatherLocationMode.CAMPUS || (!useSaved && location == null)
        // When useSaved is true, place is non-null, because useSaved checked it. This makes the !!
        // calls in the three lookups safe. The literal coordinates are used whenever useCampus is
        // true.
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
        // The reverse lookup runs on the IO dispatcher, and only for a device location. Saved
        // places reuse their stored name.
        val name = when {
            useSaved -> place!!.name
            useCampus -> "和歌山大学周辺"
            else -> withContext(Dispatchers.IO) { placeLabelFor(context, lat, lon) }
        }
        // The flag is read before it is cleared, so this run honours a refresh request even though
        // the next run will not.
        val forced = forceWeatherRefresh
        val freshCache = if (forced) null else weatherRepository.loadFreshCached(lat, lon)
        forceWeatherRefresh = false
        if (freshCache != null) {
            snapshot = freshCache
            weatherLoading = false
        } else {
            // While fetching, any older cached snapshot is shown marked stale. The state is null
            // if nothing is cached for these coordinates.
            snapshot = weatherRepository.loadCached(lat, lon)?.copy(isStale = true)
            // The fetch runs on the IO dispatcher and returns a Result. Loading is cleared before
            // either branch runs.
            val fetched = withContext(Dispatchers.IO) { fetchWeatherSnapshot(weatherRepository, lat, lon, name, useCampus) }
            weatherLoading = false
            fetched
                .onSuccess {
                    snapshot = it
                }
                .onFailure {
                    // If the stale cached snapshot is still on screen, the message says saved
                    // weather is shown. Otherwise the message says the fetch failed.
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
        // The card is shown whenever no update info exists, including while a check is busy.
        if (appUpdateInfo == null) {
            // HomeScreenDashboard uses the same "app_update" key for its banner. It adds the
            // banner only when appUpdateInfo is non-null, and this item appears only when it is
            // null, so the key stays unique in the list.
            item(key = "app_update") {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(appUpdateStatus)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The button is disabled while a check is busy, so a second check
                            // cannot be started on top of a running one.
                            TextButton(onClick = onCheckAppUpdate, enabled = !appUpdateBusy) { Text("更新を確認") }
                        }
                    }
                }
            }
        }
        if (showAiGuideHint) {
            // This item disappears as soon as AI is unlocked or the card's dismiss action sets the
            // hidden flag.
            item(key = "ai_plus") {
                aiPlusCardItem(
                    scope,
                    context,
                    onSharedAiUnlockedChanged,
                    sharedPreferences,
                    aiRequestBusyState,
                    aiRequestStatusState,
                    aiGuideState,
                    aiPlusCardHiddenState,
                )
            }
        }
        // HomeScreenDashboard is an extension on LazyListScope, not a composable. It adds its
        // items directly into this LazyColumn after the two optional cards above.
        HomeScreenDashboard(
            update = appUpdateInfo,
            updateStatus = appUpdateStatus,
            updateBusy = appUpdateBusy,
            onCheckUpdate = onCheckAppUpdate,
            onInstallUpdate = onInstallAppUpdate,
            app = uiState,
            summaryEpochMillis = nowMillis,
            colors = colors,
            onNavigate = onOpenShortcut,
            featureCommands = featureCommands,
            weatherSheetOpenState = weatherSheetOpenState,
            weatherState = snapshotState,
            weatherLoadingState = weatherLoadingState,
            weatherMessageState = weatherErrorState,
            savedSchedule = visibleWeek,
            previousPreviewDay = previousBoundaryDay,
            nextPreviewDay = nextBoundaryDay,
            pagerState = dayPagerState,
            todayPage = firstPreviewIndex,
            scope = scope,
            weekPageState = scheduleWeekOffsetState,
            maxWeekPage = maxVisibleScheduleWeek,
            tasks = currentTasks,
            listedTasks = upcomingTasks,
            onOpenTask = onOpenTask,
            onToggleTaskImportant = onToggleTaskImportant,
            onToggleTaskDone = onToggleTaskDone,
            onEditTask = onUpdateManualTask,
            editingTask = selectedState,
            pendingDelete = deleteTargetState,
        )
    }

    // skipPartiallyExpanded makes the sheet open straight to its full height.
    if (weatherSheetOpen) {
        ModalBottomSheet(
            onDismissRequest = { weatherSheetOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.background,
        ) {
            // The sheet's arguments map as follows: panelExpandedState is weatherSheetOpenState,
            // statusState is the weather error, pendingState is placeError, refreshRequestedState
            // and refreshCountState drive the weather effect, and sheetVisibleState is
            // managerState. Editing the place from the sheet therefore opens WeatherPlaceEditor.
            HomeTabSheetContent(
                colors,
                weatherSheetOpenState,
                weatherModeState,
                placeStore,
                snapshotState,
                weatherLoadingState,
                weatherErrorState,
                placeErrorState,
                forceWeatherRefreshState,
                weatherRequestCountState,
                savedPlaceState,
                managerState,
            )
        }
    }

    // Dismissing the editor only closes it. Saving goes through onPlaceSaved, which changes
    // savedPlace and the mode, and that reruns the weather effect.
    if (manager) {
        WeatherPlaceEditor(
            savedPlace,
            { manager = false },
            { place ->
                onPlaceSaved(placeStore, savedPlaceState, managerState, weatherModeState, placeErrorState, place)
            },
            saveError = placeError,
        )
    }

    selected?.let { task ->
        if (onUpdateManualTask != null) {
            // The visibility store is reloaded when the course list changes. Any failure falls
            // back to a default CourseVisibility.
            val courseVisibility = remember(uiState.courses) {
                runCatching { CourseVisibilityStore(context).load() }.getOrDefault(CourseVisibility())
            }
            // Course titles are trimmed and blank ones dropped. On duplicate titles the first
            // course wins. Options are sorted by the lowercase title under Locale.JAPAN, and each
            // one carries whether that title is hidden.
            val courseOptions = uiState.courses
                .mapNotNull { course ->
                    course.title.trim().takeUnless { it.isBlank() }?.let { title ->
                        ManualCourseOption(title, course.url, courseVisibility.isHidden(title))
                    }
                }
                .distinctBy { it.title }
                .sortedBy { it.title.lowercase(Locale.JAPAN) }
            // The edit dialog exists only when an update callback was supplied. If it was not,
            // selected stays set but nothing is shown.
            ManualTaskDialog(
                courseOptions,
                task,
                { selected = null },
                { title, courseTitle, dueAtMillis, entryKind, weekdays, periods ->
                    onDetailsSubmitted(onUpdateManualTask, task, selectedState, title, courseTitle, dueAtMillis, entryKind, weekdays, periods)
                },
            )
        }
    }

    // Confirming deletes the task by its key and clears deleteTarget. Cancelling only clears
    // deleteTarget.
    deleteTarget?.let { task ->
        DeleteManualTaskDialog(
            task,
            { deleteTarget = null },
            { onTaskChosen(onDeleteManualTask, task, deleteTargetState) },
        )
    }

    // The dialog's confirm action reports AI as unlocked and closes the dialog. That also removes
    // the AI card, because showAiGuideHint turns false.
    if (aiGuide) SharedAiFeatureGuideDialog({ aiGuide = false }, { onSharedAiUnlockedChanged(true); aiGuide = false }, false)
}

// Read and write helpers for the Compose state values held by the home tab.
private inline fun readIntState(state: MutableIntState): Int = state.intValue

private inline fun readBoxedIntState(state: MutableState<Int?>): Int? = state.value

private inline fun readHubTaskState(state: MutableState<HubTask?>): HubTask? = state.value

private inline fun readStringState(state: MutableState<String>): String = state.value

private inline fun readWeatherPlaceState(state: MutableState<SavedWeatherPlace?>): SavedWeatherPlace? = state.value

private inline fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private inline fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private inline fun readWeatherSnapshotState(state: MutableState<WeatherSnapshot?>): WeatherSnapshot? = state.value

private inline fun readLocationModeState(state: MutableState<WeatherLocationMode>): WeatherLocationMode = state.value

// Builds the scrollable home list: header, update notice, error notices, schedule, tasks and shortcuts.
private fun LazyListScope.HomeScreenDashboard(
    update: AppUpdateInfo?,
    updateStatus: String,
    updateBusy: Boolean,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: (AppUpdateInfo) -> Unit,
    app: HubUiState,
    summaryEpochMillis: Long,
    colors: PelbeNixThemeColors,
    onNavigate: (HomeShortcut) -> Unit,
    featureCommands: List<FeatureCommand>,
    weatherSheetOpenState: MutableState<Boolean>,
    weatherState: MutableState<WeatherSnapshot?>,
    weatherLoadingState: MutableState<Boolean>,
    weatherMessageState: MutableState<String?>,
    savedSchedule: List<HubScheduleDay>,
    previousPreviewDay: HubScheduleDay?,
    nextPreviewDay: HubScheduleDay?,
    pagerState: PagerState,
    todayPage: Int,
    scope: CoroutineScope,
    weekPageState: MutableIntState,
    maxWeekPage: Int,
    tasks: List<HubTask>,
    listedTasks: List<HubTask>,
    onOpenTask: (HubTask) -> Unit,
    onToggleTaskImportant: (String) -> Unit,
    onToggleTaskDone: (String) -> Unit,
    onEditTask: Function7<String, String, String, Long?, String, List<String>, String, Unit>?,
    editingTask: MutableState<HubTask?>,
    pendingDelete: MutableState<HubTask?>,
) {
    // The header is one list item, so the date, the header icons and the weather preview scroll
    // with the list.
    item(key = "home_header") {
        // The date is formatted as month, day and short weekday in the Asia/Tokyo zone with
        // Japanese weekday names, whatever the device's zone and locale.
        val dateLabel = SimpleDateFormat("M月d日（E）", Locale.JAPAN).apply {
            timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        }.format(Date(summaryEpochMillis))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 340dp or wider, the date and icons share one row. Below that width the date sits
            // above a right-aligned row of icons.
            if (maxWidth >= 340.dp) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title the width the icons leave over. A long date is
                    // cut off with an ellipsis instead of pushing the icons out.
                    Text(
                        dateLabel,
                        Modifier
                            .weight(1f)
                            .semantics { heading() },
                        color = colors.primary,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    homeTopContent(onNavigate, weatherSheetOpenState, weatherState, weatherLoadingState, weatherMessageState)
                }
            } else {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        dateLabel,
                        Modifier.semantics { heading() },
                        color = colors.primary,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        homeTopContent(onNavigate, weatherSheetOpenState, weatherState, weatherLoadingState, weatherMessageState)
                    }
                }
            }
        }
    }
    // The banner appears only when update info exists. HomeTab shows the check-only card in the
    // opposite case.
    update?.let {
        item(key = "app_update") {
            updateBannerItem(it, updateStatus, updateBusy, onCheckUpdate, onInstallUpdate)
        }
    }
    // Storage errors appear above the schedule in error colours. This item has no key.
    app.taskStorageError?.let { error ->
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = pelbeNixShape(12),
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(
                    error,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
    // HomeScreenDashboard receives firstPreviewIndex from HomeTab as todayPage, so it marks where
    // the week's first day sits in the pager.
    item(key = "schedule") {
        SectionCard(
            title = "予定",
            subtitle = scheduleSubtitle(savedSchedule),
            headerAction = if (maxWeekPage > 0) {
                {
                    // The week controls appear only when a second week can be shown, that is, when
                    // maxWeekPage is 1.
                    weekControlsItem(maxWeekPage, weekPageState)
                }
            } else {
                null
            }
        ) {
            if (savedSchedule.isEmpty()) {
                EmptyMessage(
                    title = "保存済みスケジュールがありません",
                    body = "「その他」→「同期・通学」→「スケジュール同期」で今月と翌月の予定を読み込めます。"
                )
            } else {
                // Pager pages are offset by todayPage (the leading preview page), so page todayPage is strip index 0; e.g.
                // todayPage 3 and currentPage 5 give index 2. Pages before todayPage clamp to 0
                // and pages past the end clamp to lastIndex. This branch only runs when
                // savedSchedule is non-empty, because coerceIn(0, -1) would throw on an empty
                // list.
                val selectedIndex = (pagerState.currentPage - todayPage)
                    .coerceIn(0, savedSchedule.lastIndex)
                // A tap maps the strip index back to a pager page, reversing selectedIndex. For
                // example, index 2 with a leading preview animates to page 3.
                ScheduleDayStrip(
                    days = savedSchedule,
                    selected = selectedIndex,
                    onSelected = { index ->
                        scope.launch { pagerState.animateScrollToPage(todayPage + index) }
                    }
                )
                // The pager gets the preview days so it can draw the extra boundary pages that
                // HomeTab counted in pageCount.
                WeeklySchedulePager(
                    scheduleDays = savedSchedule,
                    previousWeekPreviewDay = previousPreviewDay,
                    nextWeekPreviewDay = nextPreviewDay,
                    pagerState = pagerState,
                    nowMillis = summaryEpochMillis
                )
            }
        }
    }
    item(key = "tasks") {
        // This counts all current tasks due within seven days of nowMillis, overdue ones included.
        // Tasks with no due date are not counted. The subtitle also shows the total, while the
        // body lists at most three tasks.
        val openTasks = tasks.count { task ->
            task.dueAtMillis?.let { due -> due <= summaryEpochMillis + 7 * 24 * 60 * 60 * 1000L } == true
        }
        SectionCard(
            title = "タスク",
            subtitle = "7日以内 ${openTasks}件 · 未完了 ${tasks.size}件",
            headerAction = {
                TextButton(onClick = { onNavigate(HomeShortcut.TASKS) }, content = viewAllText)
            }
        ) {
            // The list gets only the filtered tasks. The full list is used only for the counts in
            // the subtitle.
            taskListContent(
                listedTasks,
                onOpenTask,
                onToggleTaskImportant,
                onToggleTaskDone,
                onEditTask,
                editingTask,
                pendingDelete
            )
        }
    }
    item(key = "shortcuts") { HomeShortcutsCard(onNavigate, featureCommands) }
}

// This file holds one section of the home screen's top-level helpers: the header icons,
// weather card, update banner, week controls, task list and AI plus card. The helpers
// below are used here and declared after them:
//
// private fun currentWeekPage(weekPage: MutableIntState): Int
// private fun weatherSnapshot(weatherState: MutableState<WeatherSnapshot?>): WeatherSnapshot?
// private fun isWeatherLoading(weatherLoadingState: MutableState<Boolean>): Boolean
// private fun weatherMessage(weatherMessageState: MutableState<String?>): String?
// private fun setWeatherRefreshing(weatherRefreshingState: MutableState<Boolean>, value: Boolean)
// private fun setAiPlusDetailsShown(aiDetailsShown: MutableState<Boolean>, value: Boolean)
// private fun isAiPlusChecking(aiChecking: MutableState<Boolean>): Boolean
// internal fun setAiPlusChecking(aiChecking: MutableState<Boolean>, value: Boolean)
// private fun aiPlusStatusText(aiStatusText: MutableState<String>): String
// internal fun setAiPlusStatusText(aiStatusText: MutableState<String>, text: String)
// private fun setAiPlusCardHidden(aiCardHidden: MutableState<Boolean>, value: Boolean)
// @Composable private fun HomeHeaderIcon(symbol: UiSymbol, label: String, onClick: () -> Unit)
// private fun setWeekPage(weekPage: MutableIntState, value: Int)
// private fun setPendingDelete(pendingDelete: MutableState<HubTask?>, task: HubTask)
// private fun setEditingTask(editingTask: MutableState<HubTask?>, task: HubTask)
@Composable
private fun homeTopContent(
    onShortcut: (HomeShortcut) -> Unit,
    weatherSheetOpenState: MutableState<Boolean>,
    weatherState: MutableState<WeatherSnapshot?>,
    weatherLoadingState: MutableState<Boolean>,
    weatherMessageState: MutableState<String?>,
) {
    // These header icons navigate through onShortcut to the timetable and calendar shortcuts.
    HomeHeaderIcon(UiSymbol.Grid, "時間割・単位") { onShortcut(HomeShortcut.TIMETABLE) }
    HomeHeaderIcon(UiSymbol.Calendar, "カレンダー") { onShortcut(HomeShortcut.CALENDAR) }
    Spacer(Modifier.width(6.dp))
    // Tapping the preview only opens the weather sheet. Nothing here fetches weather.
    WeatherPreview(
        weatherSnapshot(weatherState),
        isWeatherLoading(weatherLoadingState),
        weatherMessage(weatherMessageState),
    ) { setWeatherSheetOpen(weatherSheetOpenState, true) }
}

@Composable
private fun LazyItemScope.updateBannerItem(
    info: AppUpdateInfo,
    message: String,
    busy: Boolean,
    onCheck: () -> Unit,
    onUpdate: (AppUpdateInfo) -> Unit,
) {
    // Binds the banner's install action to this info, so the callback receives the same update the
    // banner shows.
    AppUpdateBanner(info, message, busy, onCheck) { onUpdate(info) }
}

@Composable
private fun weekControlsItem(
    pageCount: Int,
    weekPageState: MutableIntState,
) {
    // HomeTab passes the maximum offset as pageCount, so clamping to 0..pageCount keeps the offset
    // at a valid week. The pending index is null after a control change, so the first effect lands
    // on today or the first day.
    ScheduleWeekControls(
        currentWeekPage(weekPageState),
        pageCount,
        { page: Int -> setWeekPage(weekPageState, page.coerceIn(0, pageCount)) },
    )
}

private fun scrollPager(
    scope: CoroutineScope,
    pager: PagerState,
    pageCount: Int,
    targetPage: Int,
) {
    // The animated scroll suspends, so it is launched in the caller's scope, and the click handler
    // returns at once.
    scope.launch {
        pager.animateScrollToPage(targetPage.coerceIn(0, pageCount))
    }
}

@Composable
private fun ColumnScope.taskListContent(
    tasks: List<HubTask>,
    onTaskClick: (HubTask) -> Unit,
    onTaskAction: (String) -> Unit,
    onTaskSecondary: (String) -> Unit,
    onEditTask: Function7<*, *, *, *, *, *, *, *>?,
    editingTask: MutableState<HubTask?>,
    pendingDelete: MutableState<HubTask?>,
) {
    if (tasks.isEmpty()) {
        EmptyMessage("直近のタスクはありません", "")
    } else {
        for (task in tasks) {
            // Keying by task.key keeps each row's composition state tied to its task when the list
            // reorders or shrinks.
            key(task.key) {
                // Only manually added tasks can be edited or deleted from the home list.
                val onEdit: (() -> Unit)? = if (task.isManualTask() && onEditTask != null) {
                    { setEditingTask(editingTask, task) }
                } else {
                    null
                }
                // Deleting needs no callback check here, because HomeTab always supplies
                // onDeleteManualTask and shows the confirmation dialog itself.
                val onDelete: (() -> Unit)? = if (task.isManualTask()) {
                    { setPendingDelete(pendingDelete, task) }
                } else {
                    null
                }
                // Tasks that are not manual get null edit and delete actions. The toggle callbacks
                // receive task keys.
                TaskRow(task, { onTaskClick(task) }, onTaskAction, onTaskSecondary, onEdit, onDelete)
            }
        }
    }
}

@Composable
private fun LazyItemScope.aiPlusCardItem(
    scope: CoroutineScope,
    context: Context,
    onUnlockedChanged: (Boolean) -> Unit,
    preferences: SharedPreferences?,
    aiChecking: MutableState<Boolean>,
    aiStatusText: MutableState<String>,
    aiDetailsShown: MutableState<Boolean>,
    aiCardHidden: MutableState<Boolean>,
) {
    // The card's callbacks, in order, are: show details, which opens the guide dialog in HomeTab;
    // start an approval check; and dismiss, which is the trailing lambda.
    HomeAiPlusIntroCard(
        isAiPlusChecking(aiChecking),
        aiPlusStatusText(aiStatusText),
        { setAiPlusDetailsShown(aiDetailsShown, true) },
        {
            // Reading the busy flag here prevents a second check while one is running. The flag is
            // set before launching, so a quick second tap also sees it.
            if (!isAiPlusChecking(aiChecking)) {
                setAiPlusChecking(aiChecking, true)
                // The status text changes before the coroutine starts, so the card shows progress
                // at once.
                setAiPlusStatusText(aiStatusText, "承認状態を確認しています...")
                scope.launch {
                    aiPlusAccessCheck(context, aiChecking, onUnlockedChanged, aiStatusText)
                }
            }
        },
    ) {
        // Writes the dismissal to the UI preferences so the card stays hidden on later starts. It
        // then sets the in-memory flag, which drops the item from the list at once.
        preferences!!.edit {
            putBoolean("home_ai_plus_card_hidden", true)
        }
        setAiPlusCardHidden(aiCardHidden, true)
    }
}

private suspend fun aiPlusAccessCheck(
    context: Context,
    checking: MutableState<Boolean>,
    onUnlockedChanged: (Boolean) -> Unit,
    status: MutableState<String>,
) {
    // The approval check clears the checking flag whichever way the result goes. On approval it
    // stores the unlock and reports it; otherwise the status shows the reason.
    refreshSharedAiAccess(context, checking, onUnlockedChanged, status)
}

private fun onWeatherModeSelected(
    scope: ColumnScope,
    modeState: MutableState<WeatherLocationMode>,
    preferences: PhonePreferences,
    errorState: MutableState<String?>,
    mode: WeatherLocationMode
) {
    // Choosing the mode that is already active does nothing.
    if (weatherModeOf(modeState) != mode) {
        // The mode is saved first. The state changes only if saving succeeds, so the shown mode
        // and the stored mode stay the same. A changed mode reruns the weather effect.
        runCatching { preferences.saveWeatherMode(mode.name) }
            .onSuccess { setWeatherMode(modeState, mode) }
            .onFailure { setErrorMessage(errorState, it.message) }
    }
}

private fun onPlaceSaved(
    preferences: PhonePreferences,
    state: MutableState<SavedWeatherPlace?>,
    state1: MutableState<Boolean>,
    state2: MutableState<WeatherLocationMode>,
    state3: MutableState<String?>,
    place: SavedWeatherPlace?
) {
    // savePlace receives both the previous place and the new one. Passing null as the new place
    // clears it.
    runCatching { preferences.savePlace(savedPlaceOf(state), place) }
        .onSuccess {
            setSavedPlace(state, place)
            // state1 is HomeTab's managerState, so a successful save closes the place editor. A
            // failure keeps it open with the error shown.
            setSaving(state1, false)
            // Clearing the saved place falls back to the campus location.
            setWeatherMode(state2, if (place == null) WeatherLocationMode.CAMPUS else WeatherLocationMode.SAVED)
            setErrorMessage(state3, null)
        }
        .onFailure { setErrorMessage(state3, it.message) }
}

private fun onDetailsSubmitted(
    function: (String, String, String, Long?, String, List<String>, String) -> Unit,
    task: HubTask,
    state: MutableState<HubTask?>,
    title: String,
    course: String,
    l: Long?,
    url: String,
    images: List<String>,
    body: String
) {
    // The dialog's values are forwarded in the order received, after the task's key. The caller
    // applies the update.
    function(task.key, title, course, l, url, images, body)
    // Closing the dialog happens only after the callback returns.
    setOpenTask(state, null)
}

private fun onTaskChosen(
    function: (String) -> Unit,
    task: HubTask,
    state: MutableState<HubTask?>
) {
    // Deletion is by key. The confirmation dialog closes afterwards by clearing the pending
    // target.
    function(task.key)
    setPendingTask(state, null)
}

@Composable
private fun HomeHeaderIcon(symbol: UiSymbol, label: String, onClick: () -> Unit) {
    val colors = LocalHubTheme.current
    // A 48dp button holds a 22dp icon, giving a larger touch area. The label becomes the content
    // description, since the icon has no text.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp).semantics { contentDescription = label }
    ) {
        AppIcon(symbol, Modifier.size(22.dp), colors.primary)
    }
}

private fun currentWeekPage(weekPage: MutableIntState): Int = weekPage.intValue

private fun setWeekPage(weekPage: MutableIntState, value: Int) {
    weekPage.intValue = value
}

private fun weatherSnapshot(weatherState: MutableState<WeatherSnapshot?>): WeatherSnapshot? = weatherState.value

private fun isWeatherLoading(weatherLoadingState: MutableState<Boolean>): Boolean = weatherLoadingState.value

private fun weatherMessage(weatherMessageState: MutableState<String?>): String? = weatherMessageState.value

private fun setWeatherSheetOpen(weatherSheetOpenState: MutableState<Boolean>, value: Boolean) {
    weatherSheetOpenState.value = value
}

private fun setAiPlusDetailsShown(aiDetailsShown: MutableState<Boolean>, value: Boolean) {
    aiDetailsShown.value = value
}

private fun isAiPlusChecking(aiChecking: MutableState<Boolean>): Boolean = aiChecking.value

internal fun setAiPlusChecking(aiChecking: MutableState<Boolean>, value: Boolean) {
    aiChecking.value = value
}

private fun aiPlusStatusText(aiStatusText: MutableState<String>): String = aiStatusText.value

internal fun setAiPlusStatusText(aiStatusText: MutableState<String>, text: String) {
    aiStatusText.value = text
}

private fun setAiPlusCardHidden(aiCardHidden: MutableState<Boolean>, value: Boolean) {
    aiCardHidden.value = value
}

private fun setPendingDelete(pendingDelete: MutableState<HubTask?>, task: HubTask) {
    pendingDelete.value = task
}

private fun setEditingTask(editingTask: MutableState<HubTask?>, task: HubTask) {
    editingTask.value = task
}

private fun weatherModeOf(modeState: MutableState<WeatherLocationMode>): WeatherLocationMode = modeState.value

private fun savedPlaceOf(state: MutableState<SavedWeatherPlace?>): SavedWeatherPlace? = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setTabIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setSelectedIndex(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun setHoverIndex(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun setPendingTask(state: MutableState<HubTask?>, task: HubTask?) {
    state.value = task
}

private fun setOpenTask(state: MutableState<HubTask?>, task: HubTask?) {
    state.value = task
}

private fun setErrorMessage(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setSavedPlace(state: MutableState<SavedWeatherPlace?>, place: SavedWeatherPlace?) {
    state.value = place
}

private fun setSnapshot(state: MutableState<WeatherSnapshot?>, snapshot: WeatherSnapshot?) {
    state.value = snapshot
}

private fun setFilter(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPage(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setWeatherMode(state: MutableState<WeatherLocationMode>, mode: WeatherLocationMode) {
    state.value = mode
}

internal fun setSearchText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Fills the weather sheet: a fixed header with a close button, then a scrolling compact weather
 * card in expanded form. The card's refresh action sets the force flag before incrementing the
 * counter. HomeTab's weather effect therefore sees the flag when the counter change restarts it,
 * and skips the fresh cache. A mode change goes through onWeatherModeSelected with the place-error
 * state as its error target. The edit action sets sheetVisibleState, which HomeTab supplies as the
 * place editor flag.
 */
@Composable
fun ColumnScope.HomeTabSheetContent(
    colors: PelbeNixThemeColors,
    panelExpandedState: MutableState<Boolean>,
    locationModeState: MutableState<WeatherLocationMode>,
    preferences: PhonePreferences,
    snapshotState: MutableState<WeatherSnapshot?>,
    loadingState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    pendingState: MutableState<String?>,
    refreshRequestedState: MutableState<Boolean>,
    refreshCountState: MutableIntState,
    placeState: MutableState<SavedWeatherPlace?>,
    sheetVisibleState: MutableState<Boolean>
) {

    // The horizontal padding sits on this outer column, so the header and the body line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row (title + 閉じる button)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "天気",
                style = MaterialTheme.typography.headlineSmall,
                color = colors.primary,
                modifier = Modifier.weight(1f)
            )
            // Setting panelExpandedState to false removes the sheet, because HomeTab shows the
            // sheet only while that state is true. heightIn keeps the button at least 48dp tall.
            TextButton(
                onClick = {
                    panelExpandedState.value = false
                },
                modifier = Modifier.heightIn(min = 48.dp),
                content = {
                    Text(
                        text = "閉じる"
                    )
                }
            )
        }

        // Only the weather body scrolls; the header above stays fixed.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
                    // Compact weather card
                    CompactWeatherCard(
                        snapshot = snapshotState.value,
                        loading = loadingState.value,
                        // A place-store error (pendingState) shows when there is no weather error.
                        error = statusState.value ?: pendingState.value,
                        expanded = true,
                        locationMode = locationModeState.value,
                        onToggleExpanded = {
                            panelExpandedState.value = false
                        },
                        onLocationModeChange = { mode ->
                            onWeatherModeSelected(
                                this,
                                locationModeState,
                                preferences,
                                pendingState,
                                mode
                            )
                        },
                        onRefresh = {
                            refreshRequestedState.value = true
                            refreshCountState.intValue = refreshCountState.intValue + 1
                        },
                        savedPlaceLabel = placeState.value?.name,
                        onEditPlace = { sheetVisibleState.value = true },
                        showHeader = false
                    )
                }
    }
}
