package com.example.wakayamaportal.hub

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import com.example.wakayamaportal.update.AppUpdateInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the scrollable home list: header, update notice, error notices, schedule, tasks and shortcuts.
private fun LazyListScope.HomeScreenDashboard(
    update: AppUpdateInfo?,
    app: HubUiState,
    loggedIn: Boolean,
    summaryEpochMillis: Long,
    colors: PelbeNixThemeColors,
    onNavigate: (HomeShortcut) -> Unit,
    isDownloading: MutableState<Boolean>,
    downloadStatus: MutableState<String?>,
    showChangelog: MutableState<Boolean>,
    showFullChangelog: MutableState<Boolean>,
    postUpdateSummary: String?,
    postUpdateExpanded: Boolean,
    onPostUpdateExpandedChange: () -> Unit,
    onSummarizeNotices: (Int) -> Unit,
    calendarPermissionPrompt: MutableState<String?>,
    scheduleActionCount: Int,
    summarizeCooldownUntil: MutableIntState,
    savedSchedule: List<HubScheduleDay>,
    pagerState: PagerState,
    todayPage: Int,
    scope: CoroutineScope,
    todaySchedule: HubScheduleDay?,
    weeklySchedule: HubScheduleDay?,
    tasks: List<HubTask>,
    completedTasks: List<HubTask>,
    onToggleTask: (Int) -> Unit,
    onRemoveTaskNotices: (Int) -> Unit,
    onToggleTaskContactRegistration: (Int) -> Unit,
    onEditTask: (HubTask, Int, Int, Int, Int, Int, Int) -> Unit,
    showAllCompleted: MutableState<Boolean>,
    expandedCompletedTaskIds: MutableState<Set<Int>>,
    context: Context,
    onReportBusSummaryIssue: (Int) -> Unit,
    reportType: SharedPreferences,
    reportPageUrl: MutableState<Boolean>,
    reportOutsidePelbeNix: MutableState<Boolean>,
    expandedOutsideUrls: MutableState<Set<String>>,
    blockedUrlPageCounts: MutableState<Map<String, Int>>,
    authorizedPageUrls: MutableState<Set<String>>
) {
    item(key = "home_header") {
        // The date is always formatted in Japanese and in Asia/Tokyo time, whatever the device
        // locale or zone, so the label matches the day used by the schedule.
        val dateLabel = SimpleDateFormat("M月d日（E）", Locale.JAPAN).apply {
            timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        }.format(Date(summaryEpochMillis))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 340dp or wider, the date and actions share one row. Narrower screens stack them
            // so the actions are not squeezed.
            if (maxWidth >= 340.dp) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the date only the width the actions leave, and a long label
                    // ellipsizes instead of pushing the actions off screen.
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
                    HomeHeaderActions(onNavigate, isDownloading, downloadStatus, showChangelog, showFullChangelog)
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
                        // Arrangement.End keeps the actions right-aligned in the stacked layout,
                        // matching the wide layout.
                        HomeHeaderActions(onNavigate, isDownloading, downloadStatus, showChangelog, showFullChangelog)
                    }
                }
            }
        }
    }
    // The update card is added only when update info is present.
    update?.let {
        item {
            HomeUpdateCard(
                it,
                postUpdateSummary,
                postUpdateExpanded,
                onPostUpdateExpandedChange,
                onSummarizeNotices
            )
        }
    }
    // Task storage errors get their own notice, shown only while an error message exists.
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
    // The calendar permission prompt reuses the error styling and disappears when the value is
    // cleared to null.
    calendarPermissionPrompt.value?.let { error ->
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
    item {
        SectionCard(
            title = "予定",
            subtitle = "",
            action = if (scheduleActionCount > 0) {
                {
                    ScheduleSectionAction(scheduleActionCount, summarizeCooldownUntil)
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
                // Pager pages are offset by todayPage, so page todayPage is strip index 0; e.g.
                // todayPage 3 and currentPage 5 give index 2. Pages before todayPage clamp to 0
                // and pages past the end clamp to lastIndex. This branch only runs when
                // savedSchedule is non-empty, because coerceIn(0, -1) would throw on an empty
                // list.
                val selectedIndex = (pagerState.currentPage - todayPage)
                    .coerceIn(0, savedSchedule.lastIndex)
                // onSelect reverses the mapping above: strip index i scrolls to page todayPage +
                // i.
                ScheduleDayStrip(
                    days = savedSchedule,
                    activeIndex = selectedIndex,
                    onSelect = { index ->
                        scope.launch { pagerState.animateScrollToPage(todayPage + index) }
                    }
                )
                WeeklySchedulePager(
                    schedule = savedSchedule,
                    todaySchedule = todaySchedule,
                    weeklySchedule = weeklySchedule,
                    pagerState = pagerState,
                    todayEpochMillis = summaryEpochMillis
                )
            }
        }
    }
    item {
        // Counts tasks due within the next 7 days, including overdue ones. Tasks with no due date
        // are never counted. The window is 7*24*60*60 = 604800 as Int, then * 1000L = 604,800,000
        // ms as Long.
        val openTasks = tasks.count { task ->
            task.dueAtMillis?.let { due -> due <= summaryEpochMillis + 7 * 24 * 60 * 60 * 1000L } == true
        }
        // The subtitle shows two different counts: tasks in the 7-day window and all tasks in the
        // list.
        SectionCard(
            title = "タスク",
            subtitle = "7日以内 ${openTasks}件 · 未完了 ${tasks.size}件",
            action = {
                TextButton(onClick = { onNavigate(HomeShortcut.TASKS) }) { Text("すべて表示") }
            }
        ) {
            HomeTaskList(
                completedTasks,
                onToggleTask,
                onRemoveTaskNotices,
                onToggleTaskContactRegistration,
                onEditTask,
                showAllCompleted,
                expandedCompletedTaskIds
            )
        }
    }
    item { HomeShortcutsCard(onNavigate) }
    // The debug card is added only for logged-in users.
    if (loggedIn) {
        item {
            HomeDebugCard(
                scope = scope,
                context = context,
                onReportBusSummaryIssue = onReportBusSummaryIssue,
                reportType = reportType,
                reportPageUrl = reportPageUrl,
                reportOutsidePelbeNix = reportOutsidePelbeNix,
                expandedOutsideUrls = expandedOutsideUrls,
                blockedUrlPageCounts = blockedUrlPageCounts,
                authorizedPageUrls = authorizedPageUrls
            )
        }
    }

}
