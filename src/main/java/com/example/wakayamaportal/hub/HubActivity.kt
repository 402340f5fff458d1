/*
 * Runs the app's hub screen and sends its actions on to other screens, background syncs and saved
 * settings. On create it reads any tab or task request from the launching intent and starts a
 * one-off thread for cleanup, backup and shared sync. It then sets Compose content that shows a
 * splash, onboarding or the hub, depending on stored flags. While resumed, two main-looper
 * handlers repeat a campus session ping and a shared-cloud change check, and onPause stops both.
 * Moodle syncs run on plain threads guarded by a volatile flag, portal and Moodle links are handed
 * to MainActivity as intent extras, and transit settings are normalized into shared preferences.
 */
package com.example.wakayamaportal.hub

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.CampusSessionKeepAlive
import com.example.wakayamaportal.MainActivity
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ReleaseNotesActivity
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.study.LectureRecorderActivity
import com.example.wakayamaportal.study.StudyNotesActivity
import com.example.wakayamaportal.sync.CloudSyncMode
import com.example.wakayamaportal.timetable.TimetableActivity
import com.example.wakayamaportal.transit.AndroidRoutePlanRepository
import com.example.wakayamaportal.transit.NankaiStationMaster
import com.example.wakayamaportal.transit.filterInterchangeFromVia
import com.example.wakayamaportal.transit.resolveNankaiMainLineAlias
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import com.example.wakayamaportal.ui.theme.rememberPelbeNixTheme
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HubActivity : ComponentActivity() {

    private val viewModel: HubViewModel by viewModels()
    /**
     * Set on the UI thread before a Moodle sync thread starts and cleared by that thread in its
     * finally block; volatile so the UI thread sees the reset.
     */
    @Volatile
    private var syncRunning = false
    /**
     * Guards checkSharedCloudChanges so that at most one shared-sync thread runs; it is cleared on
     * the UI thread once that thread posts back.
     */
    @Volatile
    private var sharedSyncRunning = false
    /**
     * Wall-clock time of the last campus ping; 0 means none yet, so the first call always pings.
     */
    @Volatile
    private var lastCampusKeepAliveAt: Long = 0L
    /**
     * Both handlers use the main looper, so their runnables and the flags they read run on the UI
     * thread.
     */
    private val sessionKeepAliveHandler = Handler(Looper.getMainLooper())
    private val sharedSyncHandler = Handler(Looper.getMainLooper())
    /**
     * Runs one ping attempt, then reposts itself every 45 minutes; the loop continues until
     * onPause removes it.
     */
    private val sessionKeepAliveRunnable = object : Runnable {
        override fun run() {
            keepCampusSessionAlive()
            sessionKeepAliveHandler.postDelayed(this, SESSION_KEEP_ALIVE_INTERVAL_MILLIS)
        }
    }
    /**
     * Uses the same self-rescheduling pattern to check for shared-cloud changes every 15 minutes
     * while the activity is resumed.
     */
    private val sharedSyncRunnable = object : Runnable {
        override fun run() {
            checkSharedCloudChanges()
            sharedSyncHandler.postDelayed(this, SHARED_SYNC_INTERVAL_MILLIS)
        }
    }
    /**
     * Compose state, so a task key delivered through onNewIntent after the content is set still
     * recomposes HubScreen with the new focus target.
     */
    private var notificationTaskKey by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so notificationTaskKey and the selected tab are already in place
        // for the first composition.
        handleHubIntent(intent)
        enableEdgeToEdge()
        val surfaceTheme = loadPelbeNixTheme(this)
        // Light bar icons are requested only for a light theme, so the icons stay visible against
        // dark backgrounds.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !surfaceTheme.isDark
            isAppearanceLightNavigationBars = !surfaceTheme.isDark
        }
        TaskNotificationHelper(this).ensureChannel()
        MoodleSyncWorker.schedule(this)
        // Each step has its own runCatching, so a failed cleanup or backup does not stop the next
        // step.
        Thread {
            runCatching { MediaSummaryJobStore(applicationContext).cleanupMoodleAudioArtifacts() }
            runCatching { AppBackupManager.createDailyBackup(applicationContext) }
            val syncResult = runCatching {
                if (CloudSyncMode.automaticEnabled) {
                    AppBackupManager.syncSharedData(applicationContext)
                }
            }
            // Success also covers the case where automatic sync is off and the block did nothing,
            // so the hub is refreshed then too.
            if (syncResult.isSuccess) {
                runOnUiThread { viewModel.refresh() }
            }
        }.start()

        setContent {
            val state by viewModel.uiState.collectAsState()
            val isSharedBuild = resources.getBoolean(R.bool.is_shared_build)
            var sharedOnboardingCompleted by remember { mutableStateOf(loadSharedOnboardingCompleted()) }
            val userProfileReady = remember { mutableStateOf(loadUserProfileReady()) }
            // Example: a personal build with a valid student ID needs no onboarding even if the
            // onboarding flag was never saved, while a shared build looks only at the saved flag.
            val needsOnboarding = if (isSharedBuild) {
                !sharedOnboardingCompleted
            } else {
                !userProfileReady.value && !sharedOnboardingCompleted
            }
            // Whether setup was already done when the screen was first composed.
            val hubReady = remember(isSharedBuild) { !needsOnboarding }
            // rememberSaveable keeps a reopened setup guide open across configuration changes.
            var onboardingReopened by rememberSaveable { mutableStateOf(false) }
            val showOnboarding = needsOnboarding || onboardingReopened
            // Personal builds open with the splash; shared builds go straight to the hub.
            var splashDone by rememberSaveable { mutableStateOf(isSharedBuild) }
            WakayamaPortalTheme {
                if (!splashDone) {
                    PersonalStartupSplash(rememberPelbeNixTheme(), onFinished = { splashDone = true })
                } else if (showOnboarding) {
                    SharedOnboardingScreen(
                        onOpenMoodle = { openBrowser(MOODLE_URL) },
                        onOpenMoodleCalendarExport = { openBrowser(MOODLE_CALENDAR_EXPORT_URL) },
                        onOpenPortal = { openBrowser(PORTAL_HOME_PATH) },
                        onOpenSchedule = { openSchedulePage() },
                        onOpenTimetable = { startActivity(TimetableActivity.createIntent(this)) },
                        onSaveMoodleCalendarUrl = { url ->
                            viewModel.saveMoodleCalendarUrl(url)
                            triggerMoodleSync(showToast = true)
                        },
                        onComplete = {
                            if (needsOnboarding) {
                                saveSharedOnboardingCompleted()
                                sharedOnboardingCompleted = true
                            }
                            onboardingReopened = false
                            userProfileReady.value = loadUserProfileReady()
                            viewModel.refresh()
                        },
                        isSkip = onboardingReopened && !needsOnboarding
                    )
                } else {
                    // Keyed on hubReady, which stays fixed for the composition, so the
                    // release-notes check runs when the hub first appears and not on every
                    // recomposition.
                    LaunchedEffect(hubReady) {
                        openReleaseNotesAfterUpdateIfNeeded(setupCompletedAtLaunch = hubReady)
                    }
                    HubScreen(
                        uiState = state,
                        onTabSelected = viewModel::selectTab,
                        onOpenMoodle = { openBrowser(MOODLE_URL) },
                        onOpenMoodleCourse = { course -> openMoodleCourse(course) },
                        onOpenTask = { task -> openMoodleTask(task, state.courses) },
                        onOpenCampus = { openBrowser(PORTAL_HOME_PATH) },
                        onOpenSchedule = { openSchedulePage() },
                        onOpenEnrollment = {
                            openBrowser(TIMETABLE_FLOW_PATH, openRawTimetable = true)
                        },
                        onOpenGradeInquiry = {
                            openBrowser(GRADES_FLOW_PATH, openRawGrade = true)
                        },
                        onOpenTimetable = { startActivity(TimetableActivity.createIntent(this)) },
                        onOpenCancelMakeup = { openBrowser(CANCEL_FLOW_PATH) },
                        onOpenBulletins = {
                            openBrowser(BULLETINS_FLOW_PATH, openRawBulletin = true)
                        },
                        onOpenCampusBulletins = {
                            openBrowser(BULLETINS_FLOW_PATH, openRawBulletin = true)
                        },
                        onOpenReservations = { openBrowser(RESERVATIONS_FLOW_PATH) },
                        onOpenCredits = { openBrowser(CREDITS_FLOW_PATH) },
                        onOpenSurvey = { openBrowser(SURVEY_FLOW_PATH) },
                        onOpenStudentCard = { openBrowser(STUDENT_CARD_FLOW_PATH) },
                        onOpenSyllabusSearch = { openBrowser(SYLLABUS_SEARCH_FLOW_PATH) },
                        onOpenLibraryGroupRoom = { openLibraryGroupRoom() },
                        onOpenStudyNotes = { startActivity(StudyNotesActivity.createIntent(this)) },
                        onOpenStudyNote = { noteId ->
                            startActivity(StudyNotesActivity.createIntent(this, noteId))
                        },
                        onOpenLectureRecorder = { startActivity(LectureRecorderActivity.createIntent(this)) },
                        onOpenSavedRecordings = {
                            startActivity(LectureRecorderActivity.createIntent(this, "saved_recordings"))
                        },
                        onOpenRecordingSettings = {
                            startActivity(LectureRecorderActivity.createIntent(this, "retention_settings"))
                        },
                        onOpenReleaseNotes = {
                            startActivity(Intent(this, ReleaseNotesActivity::class.java))
                        },
                        onOpenLogout = { openBrowser(LOGOUT_FLOW_PATH) },
                        onOpenMoodleCalendarExport = { openBrowser(MOODLE_CALENDAR_EXPORT_URL) },
                        onSaveMoodleCalendarUrl = { url ->
                            viewModel.saveMoodleCalendarUrl(url)
                            triggerMoodleSync(showToast = true)
                        },
                        onSaveTransitSettings = ::saveTransitSettings,
                        onDisableTransitSettings = ::disableTransitSettings,
                        onAddManualTask = viewModel::addManualTask,
                        onUpdateManualTask = viewModel::updateManualTask,
                        onDeleteManualTask = viewModel::deleteManualTask,
                        onToggleTaskImportant = viewModel::toggleTaskImportant,
                        onToggleTaskDone = viewModel::toggleTaskDone,
                        onMarkTasksDone = viewModel::markTasksDone,
                        onSyncMoodle = { triggerMoodleSync(showToast = true) },
                        onBackupRestored = { viewModel.refresh() },
                        onOpenSetupGuide = {
                            onboardingReopened = true
                        },
                        initialTaskFocusKey = notificationTaskKey,
                    )
                }
            }
        }
    }

    /**
     * setIntent keeps getIntent current for later reads; handleHubIntent then updates the focus
     * key and the tab in the running activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleHubIntent(intent)
    }
    /**
     * Each resume refreshes the state and attempts an automatic Moodle sync, which the cooldown
     * may skip.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refresh()
        triggerMoodleSync()
        // Removing before posting keeps a single loop per handler even if onResume runs again
        // without a matching onPause; post starts the first run right away.
        sessionKeepAliveHandler.removeCallbacks(sessionKeepAliveRunnable)
        sessionKeepAliveHandler.post(sessionKeepAliveRunnable)
        sharedSyncHandler.removeCallbacks(sharedSyncRunnable)
        sharedSyncHandler.post(sharedSyncRunnable)
    }

    override fun onPause() {
        sessionKeepAliveHandler.removeCallbacks(sessionKeepAliveRunnable)
        sharedSyncHandler.removeCallbacks(sharedSyncRunnable)
        super.onPause()
    }

    /**
     * The 30-minute floor stops frequent pause and resume cycles from pinging each time. Example:
     * a ping at minute 0 and a resume at minute 10 give 10 < 30, so nothing is sent; the reposted
     * run at minute 55 pings.
     */
    private fun keepCampusSessionAlive() {
        val now = System.currentTimeMillis()
        if (now - lastCampusKeepAliveAt < MIN_SESSION_KEEP_ALIVE_INTERVAL_MILLIS) return
        lastCampusKeepAliveAt = now
        CampusSessionKeepAlive.pingAsync(this, PORTAL_HOME_URL)
    }

    private fun checkSharedCloudChanges() {
        // Skipped when no valid student ID is stored, and while a previous check is still running.
        if (sharedSyncRunning || !loadUserProfileReady()) return
        sharedSyncRunning = true
        Thread(
            {
                // A thrown error counts as "no change", so a failure only skips the refresh.
                val changed = runCatching { AppBackupManager.syncIfRemoteChanged(applicationContext) }
                    .getOrDefault(false)
                // The flag is reset on the UI thread, and the refresh is skipped if the activity
                // is finishing or already destroyed by then.
                runOnUiThread {
                    sharedSyncRunning = false
                    if (changed && !isFinishing && !isDestroyed) {
                        viewModel.refresh()
                    }
                }
            },
            "pelbenix-hub-shared-sync",
        ).apply {
            // A daemon thread does not keep the JVM alive on its own.
            isDaemon = true
            start()
        }
    }

    /**
     * Only a request for the tasks tab is acted on; any other value or a missing value leaves the
     * tab and the pending task key unchanged.
     */
    private fun handleHubIntent(intent: Intent?) {
        if (intent?.getStringExtra(EXTRA_OPEN_TAB) == EXTRA_TAB_TASKS) {
            notificationTaskKey = intent?.getStringExtra(EXTRA_OPEN_TASK_KEY)
            viewModel.selectTab(HubTab.TASKS)
        }
    }

    /**
     * showToast also marks a user-started sync. Manual syncs bypass the cooldown and report their
     * progress, while automatic ones stay silent.
     */
    private fun triggerMoodleSync(showToast: Boolean = false) {
        if (syncRunning) {
            if (showToast) Toast.makeText(this, "Moodle同期を実行中です", Toast.LENGTH_SHORT).show()
            return
        }
        // Automatic syncs are skipped while the last task sync is still recent.
        val shouldSkipStartupSync = !showToast &&
            HubLocalStore(applicationContext).loadSyncState().lastTaskSyncAtMillis
                ?.let { System.currentTimeMillis() - it } ?: Long.MAX_VALUE < AUTO_MOODLE_SYNC_COOLDOWN_MILLIS
        // Example: a last sync 10 minutes ago gives 600000 ms, which is under the 1800000 ms
        // cooldown, so an automatic sync returns here. A missing timestamp becomes Long.MAX_VALUE
        // and never causes a skip.
        if (shouldSkipStartupSync) return
        if (showToast) Toast.makeText(this, "Moodle同期を開始しました", Toast.LENGTH_SHORT).show()
        syncRunning = true
        Thread {
            var taskCount = 0
            try {
                // Tasks are read before and after the sync so the notifier can compare the two
                // lists.
                val beforeTasks = HubLocalStore(applicationContext).loadTasks()
                // A live WebView cookie for the Moodle URL is used when one exists; otherwise the
                // engine falls back to its stored session.
                val cookieHeader = CookieManager.getInstance().getCookie(MOODLE_URL)
                val engine = MoodleSyncEngine(applicationContext)
                val result = if (!cookieHeader.isNullOrBlank()) {
                    engine.sync(cookieHeader)
                } else {
                    engine.syncFromStoredSession()
                }
                taskCount = result.tasks.size
                val afterTasks = HubLocalStore(applicationContext).loadTasks()
                val notifier = TaskNotificationHelper(applicationContext)
                // Notifications for tasks that are no longer active are cleared first, and then
                // new-task and due-date notifications are posted from the post-sync list.
                notifier.clearInactiveTaskNotifications(beforeTasks, afterTasks)
                notifier.notifyNewTasks(beforeTasks, afterTasks)
                notifier.notifyDueReminders(afterTasks)
            } finally {
                syncRunning = false
                runOnUiThread {
                    viewModel.refresh()
                    if (showToast) {
                        Toast.makeText(this, "Moodle同期が完了しました: $taskCount", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * A blank version does nothing. With no stored version, the current one is recorded and the
     * notes open only if setup was done when the hub first appeared. A different stored version is
     * overwritten and the notes open; an equal one does nothing.
     */
    private fun openReleaseNotesAfterUpdateIfNeeded(setupCompletedAtLaunch: Boolean) {
        val version = currentVersionName()
        if (version.isBlank()) return
        val prefs = getSharedPreferences(RELEASE_NOTES_PREFS, MODE_PRIVATE)
        val lastSeenVersion = prefs.getString(KEY_LAST_SEEN_RELEASE_NOTES_VERSION, null)

        if (lastSeenVersion == null) {
            prefs.edit {
                putString(KEY_LAST_SEEN_RELEASE_NOTES_VERSION, version)
            }
            if (setupCompletedAtLaunch) {
                startActivity(Intent(this, ReleaseNotesActivity::class.java))
            }
            return
        }
        if (lastSeenVersion != version) {
            prefs.edit {
                putString(KEY_LAST_SEEN_RELEASE_NOTES_VERSION, version)
            }
            startActivity(Intent(this, ReleaseNotesActivity::class.java))
        }
    }

    /**
     * Returns an empty string when the lookup fails or versionName is null, and the caller then
     * skips the check.
     */
    private fun currentVersionName(): String {
        return runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
    }

    /**
     * Every portal and Moodle destination is shown by MainActivity; this method only packs the
     * target and the display options into extras.
     */
    private fun openBrowser(
        urlOrPath: String,
        openRawTimetable: Boolean = false,
        openRawGrade: Boolean = false,
        openRawBulletin: Boolean = false,
        returnLabel: String? = "ホームへ",
        moodleDirectUrl: String? = null,
        moodleReturnUrl: String? = null,
        moodleTaskScrollHint: String? = null,
    ) {
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                putExtra("open_url", urlOrPath)
                putExtra("return_to_hub", true)
                putExtra("open_raw_timetable", openRawTimetable)
                putExtra("open_raw_grade", openRawGrade)
                putExtra("open_raw_bulletin", openRawBulletin)
                // A null label is sent as an empty string, so this extra is always present.
                putExtra("return_label", returnLabel.orEmpty())
                // The Moodle-specific extras are added only when non-blank, so MainActivity finds
                // them absent rather than empty.
                moodleDirectUrl?.takeIf(String::isNotBlank)?.let {
                    putExtra("moodle_direct_url", it)
                }
                moodleReturnUrl?.takeIf(String::isNotBlank)?.let {
                    putExtra("moodle_direct_return_url", it)
                }
                moodleTaskScrollHint?.takeIf(String::isNotBlank)?.let {
                    putExtra("moodle_task_scroll_hint", it)
                }
            },
        )
    }

    private fun openLibraryGroupRoom() {
        // Sent as a plain ACTION_VIEW intent, so whichever app handles the URL shows it, not
        // MainActivity.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LIBRARY_GROUP_ROOM_URL)))
    }

    /**
     * Example: the task course "Statistics_2" and the course "statistics" both normalize to
     * "statistics", so they match. A match counts only if its URL is a specific course page, and a
     * task URL pointing at the Moodle home is dropped.
     */
    private fun openMoodleTask(task: HubTask, courses: List<HubCourse>) {
        val courseKey = toCourseMatchKey(task.courseTitle)
        val matchedCourseUrl = courses.firstOrNull { course ->
            val candidate = toCourseMatchKey(course.title)
            // A blank task key is contained in every course key, so it matches no course.
            courseKey.isNotBlank() && (
                candidate == courseKey ||
                    candidate.contains(courseKey) ||
                    courseKey.contains(candidate)
                )
        }?.url?.takeIf(::isSpecificMoodleCourseUrl).orEmpty()
        val taskUrl = task.sourceUrl.orEmpty()
            .takeIf { it.isNotBlank() && !isMoodleHomeUrl(it) }
            .orEmpty()
        // When no usable course URL is found, a course search on the task's course title is the
        // fallback.
        val targetUrl = matchedCourseUrl.ifBlank { moodleCourseSearchUrl(task.courseTitle) }
        val urlToOpen = if (taskUrl.isNotBlank()) taskUrl else targetUrl
        // When the task has its own URL and it differs from the matched course URL, the course
        // page opens with the task as the direct target and the course as the return target.
        // Otherwise a single URL opens with a scroll hint.
        val shouldReturnToCourse = taskUrl.isNotBlank() && matchedCourseUrl.isNotBlank() && taskUrl != matchedCourseUrl
        if (shouldReturnToCourse) {
            openBrowser(
                urlOrPath = matchedCourseUrl,
                moodleDirectUrl = taskUrl,
                moodleReturnUrl = matchedCourseUrl,
            )
        } else {
            openBrowser(
                urlOrPath = urlToOpen,
                moodleReturnUrl = matchedCourseUrl.takeIf(String::isNotBlank),
                moodleTaskScrollHint = buildMoodleTaskScrollHint(task),
            )
        }
    }

    private fun openMoodleCourse(course: HubCourse) {
        // A URL missing the course-view path or id, or one that points at the Moodle home, is
        // replaced by a search on the course title.
        val courseUrl = course.url.takeIf(::isSpecificMoodleCourseUrl)
        openBrowser(courseUrl ?: moodleCourseSearchUrl(course.title))
    }

    /**
     * All three checks are case-insensitive substring tests, so the id parameter may appear
     * anywhere in the URL.
     */
    private fun isSpecificMoodleCourseUrl(url: String): Boolean {
        return url.contains("/course/view.php", ignoreCase = true) &&
            url.contains("id=", ignoreCase = true) &&
            !isMoodleHomeUrl(url)
    }

    private fun isMoodleHomeUrl(url: String): Boolean {
        // Trailing slashes are removed first so the base URL matches with or without them; the
        // comparison with the base itself is case-sensitive.
        val value = url.trim().trimEnd('/')
        return value == MOODLE_URL.trimEnd('/') ||
            value.endsWith("/my", ignoreCase = true) ||
            value.endsWith("/my/index.php", ignoreCase = true)
    }

    /**
     * URLEncoder applies form encoding, so spaces become "+". MOODLE_URL ends in "/", so the
     * search path joins without a doubled or missing slash.
     */
    private fun moodleCourseSearchUrl(courseTitle: String): String {
        val encoded = URLEncoder.encode(
            courseTitle.ifBlank { "" },
            Charsets.UTF_8.name(),
        )
        return "${MOODLE_URL}course/search.php?search=$encoded"
    }

    /**
     * Example: the title " Report 1 ", a blank summary and a due date give "Report 1" followed by
     * the date strings. Repeated strings, such as "H:mm" and "HH:mm" for an hour of 10 or later,
     * appear only once.
     */
    private fun buildMoodleTaskScrollHint(task: HubTask): String {
        return listOf(task.title, task.summary)
            .plus(moodleDueDateHints(task.dueAtMillis))
            .map { it.trim() }
            .filter(String::isNotBlank)
            .distinct()
            .joinToString("\n")
    }

    private fun moodleDueDateHints(dueAtMillis: Long?): List<String> {
        // A null, zero or negative due time gives no hints.
        val dueAt = dueAtMillis?.takeIf { it > 0L } ?: return emptyList()
        val date = Date(dueAt)
        // The same instant is formatted in twelve spellings, with and without year, spaces, zero
        // padding and time, using the Japanese locale and the device's default time zone.
        return listOf(
            "yyyy年 M月 d日",
            "yyyy年M月d日",
            "M月 d日",
            "M月d日",
            "yyyy/MM/dd",
            "yyyy/M/d",
            "MM/dd",
            "M/d",
            "yyyy-MM-dd",
            "M月 d日 H:mm",
            "H:mm",
            "HH:mm",
        ).map { pattern ->
            SimpleDateFormat(pattern, Locale.JAPAN).format(date)
        }
    }

    /**
     * Returns false when the flag has never been written.
     */
    private fun loadSharedOnboardingCompleted(): Boolean {
        return getSharedPreferences(SHARED_ONBOARDING_PREFS, MODE_PRIVATE)
            .getBoolean(KEY_SHARED_ONBOARDING_COMPLETED, false)
    }

    private fun saveSharedOnboardingCompleted() {
        getSharedPreferences(SHARED_ONBOARDING_PREFS, MODE_PRIVATE)
            .edit {
                putBoolean(KEY_SHARED_ONBOARDING_COMPLETED, true)
            }
    }

    /**
     * Ready only for a stored ID of one uppercase letter followed by seven digits, such as
     * "A1234567". The values "a1234567" and "A12345678", and a missing entry, all fail.
     */
    private fun loadUserProfileReady(): Boolean {
        val studentId = getSharedPreferences(USER_PROFILE_PREFS, MODE_PRIVATE)
            .getString(KEY_USER_PROFILE_STUDENT_ID, "")
            .orEmpty()
        return Regex("^[A-Z][0-9]{7}$").matches(studentId)
    }

    /**
     * Normalizes the request, works out the boarding and via stations, and writes everything in
     * one preferences edit; a changed home station also clears the stored schedules.
     */
    private fun saveTransitSettings(request: TransitSettingsSaveRequest) {
        val prefs = getSharedPreferences(TRANSIT_PREFS, MODE_PRIVATE)
        val sharedBuild = resources.getBoolean(R.bool.is_shared_build)
        val previousHomeStation = prefs.getString(KEY_TRANSIT_HOME_STATION, null).orEmpty()
        var homeStationName = request.homeStation.trim()
        // The length check keeps a lone "駅" from becoming blank; that case is handled below.
        if (homeStationName.length > 1) {
            homeStationName = homeStationName.removeSuffix("駅")
        }
        // Only personal builds fill in a missing home station, first from the previous value and
        // then with "堺"; shared builds store it blank.
        if (!sharedBuild && (homeStationName.isBlank() || homeStationName == "駅")) {
            homeStationName = previousHomeStation.takeIf(String::isNotBlank) ?: "堺"
        }
        val homeStationEndpoint = request.homeStationEndpoint.trim()
        // Uses the same suffix rule as the home station, with "和歌山大学前" as the default destination.
        val destinationStationName = request.destinationStationName
            .trim()
            .let { if (it.length > 1) it.removeSuffix("駅") else it }
            .ifBlank { "和歌山大学前" }
        val directHomeStation = NankaiStationMaster.isNankaiSelection(
            homeStationName,
            homeStationEndpoint,
        )
        val destinationMatchesKnownStation =
            destinationStationName == "JR和歌山" || destinationStationName == "和歌山"
        // A home station accepted by isNankaiSelection is its own boarding station. Otherwise the
        // boarding station comes from resolving the request's alias, except for the destinations
        // "JR和歌山" and "和歌山", which leave it blank.
        val boardingNankaiStation = when {
            directHomeStation -> canonicalNankaiStationName(homeStationName)
            !destinationMatchesKnownStation ->
                resolveNankaiMainLineAlias(request.boardingNankaiStation).orEmpty()
            else -> ""
        }
        // Example: "A駅、B / C/D" is split on the three separators, loses suffixes and blanks, keeps
        // the first three entries and becomes "A,B,C". A direct home station stores no via
        // stations.
        val viaStations = if (directHomeStation) {
            ""
        } else {
            request.viaStations
                .split(",", "、", "/")
                .map { station ->
                    val trimmed = station.trim()
                    if (trimmed.length > 1) trimmed.removeSuffix("駅") else trimmed
                }
                .filter(String::isNotBlank)
                .take(3)
                .joinToString(",")
                .let { raw ->
                    if (boardingNankaiStation.isNotBlank()) {
                        filterInterchangeFromVia(raw, boardingNankaiStation)
                    } else {
                        raw
                    }
                }
        }
        // Both sides are compared without the suffix, so going from "X駅" to "X" does not count as
        // a change.
        val homeStationChanged = previousHomeStation.trim().removeSuffix("駅") != homeStationName

        // The core-ktx edit writes all these values in one batch and applies them asynchronously
        // by default.
        prefs.edit {
            putBoolean(KEY_TRANSIT_CONFIGURED, true)
            putBoolean(KEY_TRANSIT_DISABLED, false)
            putString(KEY_TRANSIT_HOME_STATION, homeStationName)
            putString(KEY_TRANSIT_HOME_STATION_ENDPOINT, homeStationEndpoint)
            putString(KEY_TRANSIT_VIA_STATIONS, viaStations)
            putString(KEY_TRANSIT_BOARDING_NANKAI_STATION, boardingNankaiStation)
            putString(KEY_TRANSIT_DESTINATION_STATION, destinationStationName)
            putBoolean(KEY_TRANSIT_DESTINATION_FIXED, true)
            putString(KEY_TRANSIT_ACCESS_MODE, "nankai_direct")
            putString(KEY_TRANSIT_MANUAL_ACCESS_TIMES, "[]")
            putBoolean(KEY_TRANSIT_UNSUPPORTED_HOME_STATION, !directHomeStation)
            putString(KEY_TRANSIT_ROUTE_PREFERENCE, request.routePreference.trim())
            putString(KEY_TRANSIT_DATA_SOURCE, "南海電鉄公式時刻表")
            putBoolean(KEY_TRANSIT_DATA_VERIFIED, true)
            // Schedules stored for the old home station are blanked so none stay tied to the
            // previous route.
            if (homeStationChanged) {
                putString(KEY_TRANSIT_TO_CAMPUS, "")
                putString(KEY_TRANSIT_TO_CAMPUS_HOLIDAY, "")
                putString(KEY_TRANSIT_FROM_CAMPUS, "")
                putString(KEY_TRANSIT_FROM_CAMPUS_HOLIDAY, "")
            }
            // Home-station and transfer walks are clamped to 0–90 minutes, and campus and return
            // walks to 1–90. For example, -5 is stored as 0 or 1, and 120 as 90.
            putInt(KEY_TRANSIT_HOME_STATION_WALK, request.homeStationWalkMinutes.coerceIn(0, 90))
            putInt(KEY_TRANSIT_TRANSFER_WALK, request.transferWalkMinutes.coerceIn(0, 90))
            putInt(KEY_TRANSIT_CAMPUS_WALK, request.campusWalkMinutes.coerceIn(1, 90))
            putInt(KEY_TRANSIT_RETURN_WALK, request.returnWalkMinutes.coerceIn(1, 90))
        }
        // Runs after the edit: the route cache is cleared and the revision is bumped so that
        // readers see the settings changed.
        AndroidRoutePlanRepository.clearCache()
        TransitSettingsRevision.bump()
    }

    /**
     * Only the two flags change; the saved stations and walk times stay in place for a later save.
     */
    private fun disableTransitSettings() {
        getSharedPreferences(TRANSIT_PREFS, MODE_PRIVATE).edit {
            putBoolean(KEY_TRANSIT_CONFIGURED, false)
            putBoolean(KEY_TRANSIT_DISABLED, true)
        }
        AndroidRoutePlanRepository.clearCache()
        TransitSettingsRevision.bump()
    }

    /**
     * Example: "  Data Science（A）_3 " is trimmed, lowercased and stripped of spaces, then loses
     * "_3", and its full-width parentheses become ASCII, giving "datascience(a)".
     */
    private fun toCourseMatchKey(title: String): String {
        return title
            .trim()
            .lowercase(Locale.JAPAN)
            .replace(Regex("\\s+"), "")
            .replace("　", "")
            .replace(Regex("_\\d+$"), "")
            .replace("（", "(")
            .replace("）", ")")
            .let { key ->
                if (key.startsWith("ds") && key.contains("誘い")) {
                    key.replaceFirst("ds", "データサイエンスへの")
                } else {
                    key
                }
            }
    }

    /**
     * Works like openBrowser for the schedule page, and also sets the sync_schedule_months flag
     * for MainActivity.
     */
    private fun openSchedulePage(returnLabel: String? = "ホームへ") {
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                putExtra("open_url", SCHEDULE_FLOW_PATH)
                putExtra("sync_schedule_months", true)
                putExtra("return_to_hub", true)
                putExtra("return_label", returnLabel.orEmpty())
            },
        )
    }

    companion object {
        /**
         * Public so that other components can build intents that open the tasks tab, optionally
         * focused on one task key.
         */
        const val EXTRA_OPEN_TAB = "open_hub_tab"
        const val EXTRA_TAB_TASKS = "tasks"
        const val EXTRA_OPEN_TASK_KEY = "open_task_key"
        private const val MOODLE_URL = "https://moodle2026.wakayama-u.ac.jp/2026/"
        private const val MOODLE_CALENDAR_EXPORT_URL = "https://moodle2026.wakayama-u.ac.jp/2026/calendar/export.php"
        private const val SHARED_ONBOARDING_PREFS = "wakayama_shared_onboarding"
        private const val KEY_SHARED_ONBOARDING_COMPLETED = "completed"
        private const val USER_PROFILE_PREFS = "wakayama_user_profile"
        private const val KEY_USER_PROFILE_STUDENT_ID = "student_id"
        private const val TRANSIT_PREFS = "wakayama_transit_settings"
        private const val KEY_TRANSIT_CONFIGURED = "configured"
        private const val KEY_TRANSIT_DISABLED = "disabled"
        private const val KEY_TRANSIT_HOME_STATION = "home_station"
        private const val KEY_TRANSIT_HOME_STATION_ENDPOINT = "home_station_endpoint"
        private const val KEY_TRANSIT_VIA_STATIONS = "via_stations"
        private const val KEY_TRANSIT_BOARDING_NANKAI_STATION = "boarding_nankai_station"
        private const val KEY_TRANSIT_DESTINATION_STATION = "destination_station"
        private const val KEY_TRANSIT_DESTINATION_FIXED = "destination_fixed"
        private const val KEY_TRANSIT_ACCESS_MODE = "access_mode"
        private const val KEY_TRANSIT_MANUAL_ACCESS_TIMES = "manual_access_times"
        private const val KEY_TRANSIT_UNSUPPORTED_HOME_STATION = "unsupported_home_station"
        private const val KEY_TRANSIT_ROUTE_PREFERENCE = "route_preference"
        private const val KEY_TRANSIT_DATA_SOURCE = "data_source"
        private const val KEY_TRANSIT_DATA_VERIFIED = "data_verified"
        private const val KEY_TRANSIT_TO_CAMPUS = "to_campus_schedule"
        private const val KEY_TRANSIT_TO_CAMPUS_HOLIDAY = "to_campus_schedule_holiday"
        private const val KEY_TRANSIT_FROM_CAMPUS = "from_campus_schedule"
        private const val KEY_TRANSIT_FROM_CAMPUS_HOLIDAY = "from_campus_schedule_holiday"
        private const val KEY_TRANSIT_HOME_STATION_WALK = "home_station_walk_minutes"
        private const val KEY_TRANSIT_TRANSFER_WALK = "transfer_walk_minutes"
        private const val KEY_TRANSIT_CAMPUS_WALK = "campus_walk_minutes"
        private const val KEY_TRANSIT_RETURN_WALK = "return_walk_minutes"
        private const val PORTAL_HOME_URL = "https://kmags.wakayama-u.ac.jp/campusweb/campussmart.do?page=main"
        private const val LIBRARY_GROUP_ROOM_URL = "https://web.wakayama-u.ac.jp/lib/grouproom/"
        /**
         * The ping loop runs every 45 minutes, while keepCampusSessionAlive refuses pings less
         * than 30 minutes apart; automatic Moodle syncs wait 30 minutes after the last task sync.
         */
        private const val SESSION_KEEP_ALIVE_INTERVAL_MILLIS = 45 * 60 * 1000L
        private const val SHARED_SYNC_INTERVAL_MILLIS = 15 * 60 * 1000L
        private const val AUTO_MOODLE_SYNC_COOLDOWN_MILLIS = 30 * 60 * 1000L
        private const val MIN_SESSION_KEEP_ALIVE_INTERVAL_MILLIS = 30 * 60 * 1000L
        private const val RELEASE_NOTES_PREFS = "wakayama_release_notes"
        private const val KEY_LAST_SEEN_RELEASE_NOTES_VERSION = "last_seen_version"
        private const val PORTAL_HOME_PATH = "/campusweb/campussmart.do?page=main"
        private const val SCHEDULE_FLOW_PATH = "/campusweb/campusportal.do?page=main&tabId=kh"
        private const val TIMETABLE_FLOW_PATH = "/campusweb/campussquare.do?_flowId=RSW0001000-flow"
        private const val GRADES_FLOW_PATH = "/campusweb/campussquare.do?_flowId=SIW0001200-flow"
        private const val CANCEL_FLOW_PATH = "/campusweb/campussquare.do?_flowId=KHW0001100-flow"
        private const val BULLETINS_FLOW_PATH = "/campusweb/campussquare.do?_flowId=KJW0001100-flow"
        private const val RESERVATIONS_FLOW_PATH = "/campusweb/campussquare.do?_flowId=YOW0001800-flow"
        private const val CREDITS_FLOW_PATH = "/campusweb/campussquare.do?_flowId=SIW0001300-flow"
        private const val STUDENT_CARD_FLOW_PATH = "/campusweb/campussquare.do?_flowId=CHW0001000-flow"
        private const val SURVEY_FLOW_PATH = "/campusweb/campussquare.do?_flowId=ENW0001100-flow"
        private const val SYLLABUS_SEARCH_FLOW_PATH = "/campusweb/campussquare.do?_flowId=SBW3701300-flow"
        private const val LOGOUT_FLOW_PATH = "/campusweb/campussquare.do?_flowId=USW0009100-flow"
    }
}
