/*
 * Renders the hub: a bottom tab bar over the content of one selected tab, with the selection held
 * in uiState and changed only through onTabSelected. The screen also keeps local state for the app
 * update check, the shared AI unlock flag and a theme-saving flag. That state lives in remembered
 * MutableState objects and in one remembered coroutine scope. installAppUpdate and
 * selectVisualTheme take that same scope and those holders as parameters, so their results are
 * written back into state the screen reads on its next recomposition. Deep-link parameters switch
 * the tab once when they arrive, and the back key returns to HOME before it leaves the screen.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.calendar.CalendarActivity
import com.example.wakayamaportal.campusmap.CampusMapActivity
import com.example.wakayamaportal.report.MemoReportActivity
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskPaper
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.rememberDeskDitherBrush
import com.example.wakayamaportal.ui.theme.rememberPelbeNixTheme
import com.example.wakayamaportal.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root composable of the hub. It routes every navigation and data callback down to the tab that
 * needs it and handles a few shortcuts itself by starting activities from the local context. All
 * parameters after onSyncMoodle have defaults, so callers can leave out the backup, setup-guide
 * and deep-link inputs.
 */
@Composable
fun HubScreen(
        uiState: HubUiState,
        onTabSelected: (HubTab) -> Unit,
        onOpenMoodle: () -> Unit,
        onOpenMoodleCourse: (HubCourse) -> Unit,
        onOpenTask: (HubTask) -> Unit,
        onOpenCampus: () -> Unit,
        onOpenSchedule: () -> Unit,
        onOpenEnrollment: () -> Unit,
        onOpenGradeInquiry: () -> Unit,
        onOpenTimetable: () -> Unit,
        onOpenCancelMakeup: () -> Unit,
        onOpenBulletins: () -> Unit,
        onOpenCampusBulletins: () -> Unit,
        onOpenReservations: () -> Unit,
        onOpenCredits: () -> Unit,
        onOpenSurvey: () -> Unit,
        onOpenStudentCard: () -> Unit,
        onOpenSyllabusSearch: () -> Unit,
        onOpenLibraryGroupRoom: () -> Unit,
        onOpenStudyNotes: () -> Unit,
        onOpenStudyNote: (String) -> Unit,
        onOpenLectureRecorder: () -> Unit,
        onOpenSavedRecordings: () -> Unit,
        onOpenRecordingSettings: () -> Unit,
        onOpenReleaseNotes: () -> Unit,
        onOpenLogout: () -> Unit,
        onOpenMoodleCalendarExport: () -> Unit,
        onSaveMoodleCalendarUrl: (String) -> Unit,
        onSaveTransitSettings: (TransitSettingsSaveRequest) -> Unit,
        onDisableTransitSettings: () -> Unit,
        onAddManualTask: (String, String, Long?, String, List<String>, String) -> Unit,
        onUpdateManualTask: (String, String, String, Long?, String, List<String>, String) -> Unit,
        onDeleteManualTask: (String) -> Unit,
        onToggleTaskImportant: (String) -> Unit,
        onToggleTaskDone: (String) -> Unit,
        onMarkTasksDone: (Set<String>) -> Unit,
        onSyncMoodle: () -> Unit,
        onBackupRestored: () -> Unit = {},
        onOpenSetupGuide: () -> Unit = {},
        initialTaskFocusKey: String? = null,
        initialStudyEvidenceNoteId: String? = null,
        initialStudyEvidenceCourseName: String? = null
) {
    // The Android context is used for AiAccess storage, the update check and install,
    // startActivity calls from shortcuts and the theme-save Toast.
    val context = LocalContext.current
    val theme = rememberPelbeNixTheme()
    // This is kept as a raw MutableState, not a delegated var, because selectVisualTheme receives
    // the holder itself and must both read and write it outside this composable.
    val themeSaving = remember { mutableStateOf(false) }
    // Resource flag for the shared build. checkAppUpdate returns at once when it is false, and it
    // is also passed to the Home and More tabs as sharedBuild.
    val isSharedBuild = booleanResource(R.bool.is_shared_build)
    // Scope bound to this composition, so it is cancelled when the screen leaves composition. The
    // update check, the install and the theme save all run in it.
    val appUpdateScope = rememberCoroutineScope()
    // The last successful check result. null means no update is known, and a failed check leaves
    // the previous value in place.
    var appUpdateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var appUpdateChecking by remember { mutableStateOf(false) }
    // Installing state and status are held as MutableState objects. installAppUpdate, called from
    // outside this function, writes them through the holders, and the delegated reads below see
    // the same values.
    val appUpdateInstallingState = remember { mutableStateOf(false) }
    val appUpdateInstalling by appUpdateInstallingState
    // The status text starts empty, and the Home tab shows whatever string is here.
    val appUpdateStatusState = remember { mutableStateOf("") }
    var appUpdateStatus by appUpdateStatusState
    // The first value comes from the locally stored unlock, so the UI does not wait on the
    // network. The LaunchedEffect below then confirms or revokes it.
    var sharedAiUnlocked by remember { mutableStateOf(AiAccess.isAiUnlocked(context)) }
    // Each tab's rememberSaveable state is kept under the tab's enum name, so scroll positions and
    // inputs survive switching away and back.
    val tabSaveableStateHolder = rememberSaveableStateHolder()
    // Every HubTab entry in declaration order. The bar draws the tabs in this order, and the
    // deep-link effects check membership here before switching.
    val tabs = remember { HubTab.entries.toList() }

    // Revalidates the shared AI unlock against the server; only an explicit denial clears it.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the check runs once each time HubScreen enters composition, not on
        // recompositions. Failures other than AiAccessDeniedException leave both the stored unlock
        // and the flag as they were.
        checkSharedAiRemoteAccess(context)
                .onSuccess {
                    // The label and expiry are stored before the flag flips, so a later
                    // AiAccess.isAiUnlocked read at startup agrees with what the UI shows.
                    AiAccess.saveUnlocked(context, it.label, it.validUntilMillis)
                    sharedAiUnlocked = true
                }
                .onFailure { throwable ->
                    if (throwable is AiAccessDeniedException) {
                        // The stored unlock is cleared as well as the flag. Otherwise the next
                        // composition would read it back as unlocked from AiAccess.
                        AiAccess.clear(context)
                        sharedAiUnlocked = false
                    }
                }
    }

    // Re-runs whenever the selected tab changes. Any tab not in tabs falls back to HOME, so the
    // when below is never left without a matching tab in the bar.
    LaunchedEffect(tabs, uiState.selectedTab) {
        if (!tabs.contains(uiState.selectedTab)) {
            onTabSelected(HubTab.HOME)
        }
    }

    // Runs only when either deep-link value changes. The user can therefore leave NOTES afterwards
    // without being pulled back on recomposition. A non-null empty string here still counts and
    // switches the tab.
    LaunchedEffect(initialStudyEvidenceNoteId, initialStudyEvidenceCourseName, tabs) {
        if ((initialStudyEvidenceNoteId != null || initialStudyEvidenceCourseName != null) &&
                        tabs.contains(HubTab.NOTES)
        ) {
            // The same two values are passed unchanged to NotesTab, which opens the referenced
            // note or course evidence.
            onTabSelected(HubTab.NOTES)
        }
    }

    // Unlike the notes link, this uses isNullOrBlank, so "" or whitespace does not switch to
    // TASKS.
    LaunchedEffect(initialTaskFocusKey, tabs) {
        if (!initialTaskFocusKey.isNullOrBlank() && tabs.contains(HubTab.TASKS)) {
            // TasksTab receives the same key as initialTaskFocusKey to focus the task once it is
            // shown.
            onTabSelected(HubTab.TASKS)
        }
    }

    // showResult: also report "up to date" and errors, not only available updates.
    fun checkAppUpdate(showResult: Boolean) {
        // A second call while a check is running is dropped. The flag is set inside the launched
        // coroutine, and appUpdateInstalling is not checked here, so a check can run during an
        // install.
        if (!isSharedBuild || appUpdateChecking) return
        appUpdateScope.launch {
            // This flag feeds appUpdateBusy, which is checking or installing, for the Home tab.
            appUpdateChecking = true
            // The progress text appears only for a user-started check. The silent startup check
            // leaves the current status alone until it finishes.
            if (showResult) appUpdateStatus = "更新を確認しています..."
            // The network call runs on the IO dispatcher. The code after withContext resumes in
            // appUpdateScope, where the state writes happen.
            val result = withContext(Dispatchers.IO) { checkAppUpdateResult(context) }
            // The flag is cleared before the result is examined, so success and failure both end
            // with checking false.
            appUpdateChecking = false
            result
                    .onSuccess { update ->
                        appUpdateInfo = update
                        // The status is set on every success. A found update always shows, even on
                        // a silent check: for example, versionName "2.1" gives "v2.1 に更新できます。". No
                        // update shows the up-to-date text only when showResult is true, and
                        // otherwise clears the status to "".
                        appUpdateStatus =
                                if (update != null) {
                                    "v${update.versionName} に更新できます。"
                                } else if (showResult) {
                                    "最新版です。"
                                } else {
                                    ""
                                }
                    }
                    .onFailure { throwable ->
                        if (showResult)
                                // A silent check that fails changes nothing. appUpdateInfo and the
                                // status keep their previous values, so a known update stays
                                // offered.
                                appUpdateStatus = throwable.message ?: "更新確認に失敗しました。"
                    }
        }
    }

    // Runs one silent check each time isSharedBuild becomes true in this composition. Results
    // appear only if an update exists.
    LaunchedEffect(isSharedBuild) { if (isSharedBuild) checkAppUpdate(showResult = false) }

    // Back from any tab other than HOME returns to HOME. On HOME the handler is disabled, so back
    // falls through to the enclosing activity.
    BackHandler(enabled = uiState.selectedTab != HubTab.HOME) { onTabSelected(HubTab.HOME) }

    // t is the theme resolved by PreviewableHubTheme. Desk themes get a dither brush painted
    // behind the whole screen.
    PreviewableHubTheme(theme) { t ->
        val deskBrush = if (t.isDesk) rememberDeskDitherBrush() else null
        // The outer Box carries the desk brush. The Scaffold inside is transparent for desk
        // themes, so the brush shows through behind every tab.
        Box(
                modifier =
                        Modifier.fillMaxSize().then(
                                if (deskBrush != null) Modifier.background(deskBrush)
                                else Modifier
                        ),
                contentAlignment = Alignment.TopStart
        ) {
            // contentWindowInsets is zero, so the Scaffold adds no system insets itself. The
            // bottom bar applies navigationBarsPadding, innerPadding covers the bar, and each tab
            // consumes those insets so nested content does not pad for them twice.
            Scaffold(
                    containerColor =
                            if (t.isDesk) Color.Transparent else t.background,
                    bottomBar = {
                        val isDesk = t.isDesk
                        Column(
                                modifier =
                                        Modifier.background(t.surface).navigationBarsPadding()
                        ) {
                            // Desk themes draw an ink line of deskLine thickness. Other themes
                            // draw a 0.5dp line in primary at 8% alpha.
                            HorizontalDivider(
                                    thickness = if (isDesk) deskLine else 0.5.dp,
                                    color =
                                            if (isDesk) deskInk
                                            else t.primary.copy(alpha = 0.08f)
                            )
                            // selectableGroup marks the row as one group for accessibility, so the
                            // tabs are announced as a set of choices.
                            Row(
                                    modifier =
                                            Modifier.fillMaxWidth()
                                                    .selectableGroup()
                                                    .then(
                                                            if (isDesk)
                                                                    Modifier.padding(
                                                                            horizontal = 6.dp,
                                                                            vertical = 6.dp
                                                                    )
                                                            else Modifier
                                                    )
                            ) {
                                // Each tab gets a column of weight 1f, so all tabs share the bar
                                // width equally whatever their label length.
                                tabs.forEach { tab ->
                                    val selected = uiState.selectedTab == tab
                                    // The content color is chosen in order. Desk selected uses
                                    // paper, drawn on an ink pill. Desk unselected uses ink.
                                    // Otherwise it is semantic.info when selected and muted when
                                    // not.
                                    val tabContent =
                                            if (isDesk && selected) deskPaper
                                            else if (isDesk) deskInk
                                            else if (selected) t.semantic.info else t.muted
                                    // The clip comes before background and selectable, so the desk
                                    // pill and the click ripple both follow the 6dp rounded shape.
                                    // The minimum height is 54dp on desk and 60dp otherwise, and
                                    // it keeps the touch target even when labels are short.
                                    Column(
                                            modifier =
                                                    Modifier.weight(1f)
                                                            .then(
                                                                    if (isDesk)
                                                                            Modifier.clip(
                                                                                    RoundedCornerShape(
                                                                                            6.dp
                                                                                    )
                                                                            )
                                                                    else Modifier
                                                            )
                                                            .then(
                                                                    if (isDesk && selected)
                                                                            Modifier.background(
                                                                                    deskInk,
                                                                                    RoundedCornerShape(
                                                                                            6.dp
                                                                                    )
                                                                            )
                                                                    else Modifier
                                                            )
                                                            .selectable(
                                                                    selected = selected,
                                                                    onClick = {
                                                                        onTabSelected(tab)
                                                                    },
                                                                    role = Role.Tab
                                                            )
                                                            .heightIn(
                                                                    min = if (isDesk) 54.dp
                                                                        else 60.dp
                                                            )
                                                            .padding(
                                                                    vertical = if (isDesk) 7.dp
                                                                        else 9.dp
                                                            ),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // The when is used as a value, so it must cover every
                                        // HubTab. Adding a tab needs an icon here or the code will
                                        // not compile.
                                        val icon =
                                                when (tab) {
                                                    HubTab.HOME -> UiSymbol.Home
                                                    HubTab.TASKS -> UiSymbol.Tasks
                                                    HubTab.COURSES -> UiSymbol.Book
                                                    HubTab.NOTES -> UiSymbol.Note
                                                    HubTab.MORE -> UiSymbol.More
                                                }
                                        // The icon and the label share tabContent, so both change
                                        // color together on selection.
                                        AppIcon(
                                                symbol = icon,
                                                modifier = Modifier.size(22.dp),
                                                tint = tabContent
                                        )
                                        // Labels stay on one line and end with an ellipsis at
                                        // 11sp. Bold is used only for the selected tab in non-desk
                                        // themes, and desk themes borrow the labelSmall font
                                        // family.
                                        Text(
                                                text = tab.label,
                                                color = tabContent,
                                                fontSize = 11.sp,
                                                fontWeight =
                                                        if (selected && !isDesk)
                                                                FontWeight.SemiBold
                                                        else FontWeight.Normal,
                                                fontFamily = if (isDesk) MaterialTheme.typography.labelSmall.fontFamily else null,
                                                lineHeight = 14.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            }
                        }
                    },
                    contentWindowInsets =
                            androidx.compose.foundation.layout.WindowInsets(
                                    left = 0,
                                    top = 0,
                                    right = 0,
                                    bottom = 0
                            )
            ) { innerPadding ->
                tabSaveableStateHolder.SaveableStateProvider(key = uiState.selectedTab.name) {
                    // The content is inside SaveableStateProvider keyed by the tab name, so only
                    // the selected tab is composed and each tab restores its own saved state when
                    // reselected.
                    when (uiState.selectedTab) {
                        // Home shortcuts are resolved here. Some switch tabs in place, some start
                        // activities directly with context, and the rest call the screen's
                        // callbacks.
                        HubTab.HOME ->
                                HomeTab(
                                        uiState = uiState,
                                        onOpenTask = onOpenTask,
                                        onOpenShortcut = { shortcut ->
                                            when (shortcut) {
                                                // TASKS and NOTES switch tabs through onTabSelected
                                                // instead of opening a new screen, so back returns
                                                // to HOME through the BackHandler.
                                                HomeShortcut.TASKS -> onTabSelected(HubTab.TASKS)
                                                HomeShortcut.NOTES -> onTabSelected(HubTab.NOTES)
                                                HomeShortcut.RECORD -> onOpenLectureRecorder()
                                                // The report screen is started directly from this
                                                // composable and does not pass through any callback
                                                // parameter.
                                                HomeShortcut.REPORT -> context.startActivity(MemoReportActivity.createIntent(context))
                                                HomeShortcut.GRADES -> onOpenGradeInquiry()
                                                HomeShortcut.CANCEL -> onOpenCancelMakeup()
                                                HomeShortcut.LIBRARY -> onOpenLibraryGroupRoom()
                                                HomeShortcut.BULLETINS -> onOpenBulletins()
                                                HomeShortcut.STUDENT_CARD -> onOpenStudentCard()
                                                HomeShortcut.TIMETABLE -> onOpenTimetable()
                                                // The calendar opens with createIntent(context), and
                                                // the DAY shortcut below passes true. The "今日の時間割"
                                                // feature command uses the same true form.
                                                HomeShortcut.CALENDAR ->
                                                        context.startActivity(CalendarActivity.createIntent(context))
                                                HomeShortcut.DAY ->
                                                        context.startActivity(CalendarActivity.createIntent(context, true))
                                                // Moodle and campus use the same callbacks that the
                                                // More tab receives.
                                                HomeShortcut.MOODLE -> onOpenMoodle()
                                                HomeShortcut.CAMPUS -> onOpenCampus()
                                            }
                                        },
                                        onDeleteManualTask = onDeleteManualTask,
                                        onToggleTaskImportant = onToggleTaskImportant,
                                        onToggleTaskDone = onToggleTaskDone,
                                                        sharedBuild = isSharedBuild,
                                                        aiUnlocked = sharedAiUnlocked,
                                                        onSharedAiUnlockedChanged = {
                                                                sharedAiUnlocked = it
                                                        },
                                        appUpdateInfo = appUpdateInfo,
                                        appUpdateStatus = appUpdateStatus,
                                        appUpdateBusy = appUpdateChecking || appUpdateInstalling,
                                        onCheckAppUpdate = { checkAppUpdate(showResult = true) },
                                        onInstallAppUpdate = InstallAppUpdateRef(appUpdateScope, appUpdateInstallingState, appUpdateStatusState, context),
                                        modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding),
                                        featureCommands = listOf(
                                                FeatureCommand("時間割", "授業 教室 シラバス 科目色", onOpenTimetable),
                                                FeatureCommand("カレンダー", "予定 個人予定 繰り返し", { context.startActivity(CalendarActivity.createIntent(context)) }),
                                                FeatureCommand("今日の時間割", "日別 予定", { context.startActivity(CalendarActivity.createIntent(context, true)) }),
                                                FeatureCommand("課題・タスク", "締切 提出", { onTabSelected(HubTab.TASKS) }),
                                                FeatureCommand("科目", "コース", { onTabSelected(HubTab.COURSES) }),
                                                FeatureCommand("学習ノート", "復習 要約 メモ", onOpenStudyNotes),
                                                FeatureCommand("下書きからレポート", "背景 経歴 事前質問 作文", { context.startActivity(MemoReportActivity.createIntent(context)) }),
                                                FeatureCommand("講義録音", "音声 文字起こし 復旧 区間", onOpenLectureRecorder),
                                                FeatureCommand("保存した録音", "音声", onOpenSavedRecordings),
                                                FeatureCommand("録音設定", "音質", onOpenRecordingSettings),
                                                FeatureCommand("Moodle", "課題 LMS", onOpenMoodle),
                                                FeatureCommand("教育サポート", "大学 ポータル", onOpenCampus),
                                                FeatureCommand("成績", "単位", onOpenGradeInquiry),
                                                FeatureCommand("休講・補講", "授業", onOpenCancelMakeup),
                                                FeatureCommand("掲示板", "お知らせ", onOpenBulletins),
                                                FeatureCommand("学生証", "身分証", onOpenStudentCard),
                                                FeatureCommand("シラバス検索", "授業情報", onOpenSyllabusSearch),
                                                FeatureCommand("図書館予約", "グループ学習室", onOpenLibraryGroupRoom),
                                                        FeatureCommand("キャンパスマップ（3D）", "キャンパスマップ 地図 教室 棟 建物 食堂 図書館 バス停 3D", {
                                                                // Each FeatureCommand pairs a title, a
                                                                // space-separated keyword string and an action.
                                                                // Several actions reuse the shortcut routes above,
                                                                // and the campus map is started directly here, as in
                                                                // the More tab's onOpenCampusMap.
                                                                context.startActivity(CampusMapActivity.createIntent(context))
                                                        }),
                                                FeatureCommand("設定・その他", "テーマ 通学 同期 バックアップ", { onTabSelected(HubTab.MORE) }),
                                                FeatureCommand("はじめの設定ガイド", "初期設定 引き継ぎ 同期 手順", onOpenSetupGuide)
                                        ),
                                        onUpdateManualTask = onUpdateManualTask
                                )
                        // Tasks gets the full set of task edit callbacks plus initialTaskFocusKey,
                        // the same key that switched the tab above.
                        HubTab.TASKS ->
                                TasksTab(
                                        uiState = uiState,
                                        onOpenMoodle = onOpenMoodle,
                                        onOpenTask = onOpenTask,
                                        onAddManualTask = onAddManualTask,
                                        onUpdateManualTask = onUpdateManualTask,
                                        onDeleteManualTask = onDeleteManualTask,
                                        onToggleTaskImportant = onToggleTaskImportant,
                                        onToggleTaskDone = onToggleTaskDone,
                                        onMarkTasksDone = onMarkTasksDone,
                                        onSyncMoodle = onSyncMoodle,
                                        initialTaskFocusKey = initialTaskFocusKey,
                                        modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding)
                                )
                        // Courses shares the task toggles and edits with the other tabs, so
                        // changes made here reach the same callbacks as on Home and Tasks.
                        HubTab.COURSES ->
                                CoursesTab(
                                        uiState = uiState,
                                        onOpenMoodle = onOpenMoodle,
                                        onOpenMoodleCourse = onOpenMoodleCourse,
                                        onOpenTask = onOpenTask,
                                        onToggleTaskImportant = onToggleTaskImportant,
                                        onToggleTaskDone = onToggleTaskDone,
                                        onSyncMoodle = onSyncMoodle,
                                        modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding),
                                        onUpdateManualTask = onUpdateManualTask,
                                        onDeleteManualTask = onDeleteManualTask
                                )
                        // Notes receives the deep-link note id and course name that selected this
                        // tab.
                        HubTab.NOTES ->
                                NotesTab(
                                        uiState = uiState,
                                        onOpenStudyNotes = onOpenStudyNotes,
                                        onOpenStudyNote = onOpenStudyNote,
                                        onOpenLectureRecorder = onOpenLectureRecorder,
                                        onOpenSavedRecordings = onOpenSavedRecordings,
                                        onOpenRecordingSettings = onOpenRecordingSettings,
                                        initialStudyEvidenceNoteId = initialStudyEvidenceNoteId,
                                        initialStudyEvidenceCourseName = initialStudyEvidenceCourseName,
                                        modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding)
                                )
                        // HomeTab and MoreTab share sharedAiUnlocked through
                        // onSharedAiUnlockedChanged, so a change made in one shows in the other.
                        HubTab.MORE ->
                                MoreTab(
                                        uiState = uiState,
                                        visualThemeId = theme.id,
                                                        onThemeSelected = SelectVisualThemeRef(appUpdateScope, themeSaving, context),
                                        onOpenMoodle = onOpenMoodle,
                                        onOpenCampus = onOpenCampus,
                                        onOpenSchedule = onOpenSchedule,
                                        onOpenEnrollment = onOpenEnrollment,
                                        onOpenGradeInquiry = onOpenGradeInquiry,
                                        onOpenCancelMakeup = onOpenCancelMakeup,
                                        onOpenCampusBulletins = onOpenCampusBulletins,
                                        onOpenReservations = onOpenReservations,
                                        onOpenCredits = onOpenCredits,
                                        onOpenSurvey = onOpenSurvey,
                                        onOpenStudentCard = onOpenStudentCard,
                                        onOpenSyllabusSearch = onOpenSyllabusSearch,
                                        onOpenLibraryGroupRoom = onOpenLibraryGroupRoom,
                                        onOpenReleaseNotes = onOpenReleaseNotes,
                                        onOpenLogout = onOpenLogout,
                                        onOpenMoodleCalendarExport = onOpenMoodleCalendarExport,
                                        onSaveMoodleCalendarUrl = onSaveMoodleCalendarUrl,
                                        onSaveTransitSettings = onSaveTransitSettings,
                                        onDisableTransitSettings = onDisableTransitSettings,
                                        onSyncMoodle = onSyncMoodle,
                                        onBackupRestored = onBackupRestored,
                                        sharedBuild = isSharedBuild,
                                        sharedAiUnlocked = sharedAiUnlocked,
                                        onSharedAiUnlockedChanged = {
                                                sharedAiUnlocked = it
                                        },
                                        modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding),
                                        onOpenSetupGuide = onOpenSetupGuide,
                                        onOpenCampusMap = {
                                                context.startActivity(CampusMapActivity.createIntent(context))
                                        }
                                )
                    }
                }
            }
        }
    }
}

/**
 * Downloads the update and opens the installer; HubScreen passes it to the Home tab through
 * InstallAppUpdateRef.
 */
internal fun installAppUpdate(
    appUpdateScope: CoroutineScope,
    appUpdateInstalling: MutableState<Boolean>,
    appUpdateStatus: MutableState<String>,
    context: Context,
    info: AppUpdateInfo,
) {
    // A second install request is dropped while one is running.
    if (appUpdateInstalling.value) return
    // The install runs in HubScreen's scope, so it is cancelled if the screen leaves composition.
    appUpdateScope.launch {
        // Setting this makes appUpdateBusy true on the Home tab for the whole download.
        appUpdateInstalling.value = true
        // This download message replaces any earlier check result in the status.
        appUpdateStatus.value = "更新ファイルをダウンロードしています..."
        // The download and installer launch run on IO. The Result carries either the status text
        // or the exception.
        val result = withContext(Dispatchers.IO) { installAppUpdateResult(context, info) }
        // The busy flag is cleared before the status is written, so the final message appears
        // together with the controls being enabled again.
        appUpdateInstalling.value = false
        // The status is always replaced. On success it is the text from installAppUpdateResult, on
        // failure the exception message or a fixed fallback. appUpdateInfo is kept, so the
        // install can be tried again.
        appUpdateStatus.value = result.getOrElse { it.message ?: "更新の開始に失敗しました。" }
    }
}

/**
 * Saves the chosen theme; HubScreen passes it to the More tab through SelectVisualThemeRef.
 */
internal fun selectVisualTheme(
    appUpdateScope: CoroutineScope,
    themeSaving: MutableState<Boolean>,
    context: Context,
    themeId: String,
) {
    // Picks made while a save is running are ignored, not queued. Only the first one is saved.
    if (themeSaving.value) return
    // Ids outside HubThemeDefinitions are dropped here, so only defined themes ever reach
    // saveVisualTheme.
    if (HubThemeDefinitions.none { it.id == themeId }) return
    // The save runs in the screen's scope, and themeSaving is shared with any later call through
    // the same holder.
    appUpdateScope.launch {
        themeSaving.value = true
        // saveThemeSafely reports success as a Boolean, and themeSaving is reset whichever way it
        // returns.
        val saved = withContext(Dispatchers.IO) { saveThemeSafely(context, themeId) }
        themeSaving.value = false
        if (!saved) {
            // Only a failed save gives feedback, as a short Toast. A successful save shows no
            // message from this function.
            Toast.makeText(
                            context,
                            "テーマを保存できませんでした。もう一度お試しください。",
                            Toast.LENGTH_SHORT
                    )
                    .show()
        }
    }
}
