package com.example.wakayamaportal.hub

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.example.wakayamaportal.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds one section of the home screen's top-level helpers: the header icons,
// weather card, update banner, week controls, task list and AI plus card. The helpers
// below are used here but declared in other sections of the same file:
//
// private fun currentWeekPage(weekPage: MutableIntState): Int
// private fun weatherSnapshot(weatherState: MutableState<WeatherSnapshot>): WeatherSnapshot
// private fun isWeatherLoading(weatherLoadingState: MutableState<Boolean>): Boolean
// private fun weatherMessage(weatherMessageState: MutableState<String>): String
// private fun setWeatherRefreshing(weatherRefreshingState: MutableState<Boolean>, value: Boolean)
// private fun setAiPlusDetailsShown(aiDetailsShown: MutableState<Boolean>, value: Boolean)
// private fun isAiPlusChecking(aiChecking: MutableState<Boolean>): Boolean
// internal fun setAiPlusChecking(aiChecking: MutableState<Boolean>, value: Boolean)
// private fun aiPlusStatusText(aiStatusText: MutableState<String>): String
// internal fun setAiPlusStatusText(aiStatusText: MutableState<String>, text: String)
// private fun setAiPlusCardHidden(aiCardHidden: MutableState<Boolean>, value: Boolean)
// @Composable private fun HomeHeaderIcon(symbol: UiSymbol, label: String, onClick: () -> Unit)
// private fun setWeekPage(weekPage: MutableIntState, value: Int)
// private fun setPendingDelete(pendingDelete: MutableState<HubTask>, task: HubTask)
// private fun setEditingTask(editingTask: MutableState<HubTask>, task: HubTask)
@Composable
private fun homeTopContent(
    onShortcut: (HomeShortcut) -> Unit,
    weatherRefreshingState: MutableState<Boolean>,
    weatherState: MutableState<WeatherSnapshot>,
    weatherLoadingState: MutableState<Boolean>,
    weatherMessageState: MutableState<String>,
) {
    HomeHeaderIcon(UiSymbol.Grid, "時間割・単位") { onShortcut(HomeShortcut.TIMETABLE) }
    HomeHeaderIcon(UiSymbol.Calendar, "カレンダー") { onShortcut(HomeShortcut.CALENDAR) }
    Spacer(Modifier.width(6.dp))
    // The refresh callback only sets the refreshing flag. Nothing here fetches weather.
    WeatherPreview(
        weatherSnapshot(weatherState),
        isWeatherLoading(weatherLoadingState),
        weatherMessage(weatherMessageState),
    ) { setWeatherRefreshing(weatherRefreshingState, true) }
}

@Composable
private fun LazyItemScope.updateBannerItem(
    info: AppUpdateInfo,
    message: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    onUpdate: (AppUpdateInfo) -> Unit,
) {
    AppUpdateBanner(info, message, visible, onDismiss) { onUpdate(info) }
}

@Composable
private fun weekControlsItem(
    pageCount: Int,
    weekPageState: MutableIntState,
) {
    // Pages chosen in the controls are clamped the same way before being stored.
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
    // animateScrollToPage suspends, so it is launched in scope. The target is clamped first: with
    // pageCount 5, 7 becomes 5 and -1 becomes 0.
    scope.launch {
        pager.animateScrollToPage(targetPage.coerceIn(0, pageCount))
    }
}

@Composable
private fun ColumnScope.taskListContent(
    tasks: List<HubTask>,
    onTaskClick: (HubTask) -> Unit,
    onTaskAction: (HubTask) -> Unit,
    onTaskSecondary: (HubTask) -> Unit,
    onEditTask: Function7<*, *, *, *, *, *, *, *>?,
    editingTask: MutableState<HubTask>,
    pendingDelete: MutableState<HubTask>,
) {
    // An empty list shows a single message instead of rows.
    if (tasks.isEmpty()) {
        EmptyMessage("直近のタスクはありません", "")
    } else {
        for (task in tasks) {
            // Keying by task.key ties each row's composition state to its task, so reordering or
            // removing tasks does not shift state onto another row.
            key(task.key) {
                // Only manually added tasks can be edited or deleted from the home list.
                val onEdit: (() -> Unit)? = if (isManualTask(task) && onEditTask != null) {
                    { setEditingTask(editingTask, task) }
                } else {
                    null
                }
                // Deletion only requires a manual task, while editing also requires onEditTask to
                // be non-null.
                val onDelete: (() -> Unit)? = if (isManualTask(task)) {
                    { setPendingDelete(pendingDelete, task) }
                } else {
                    null
                }
                TaskRow(task, { onTaskClick(task) }, onTaskAction, onTaskSecondary, onEdit, onDelete)
            }
        }
    }
}

@Composable
private fun LazyItemScope.aiPlusCardItem(
    scope: CoroutineScope,
    context: Context,
    onShortcut: (HomeShortcut) -> Unit,
    preferences: SharedPreferences?,
    aiChecking: MutableState<Boolean>,
    aiStatusText: MutableState<String>,
    aiDetailsShown: MutableState<Boolean>,
    aiCardHidden: MutableState<Boolean>,
) {
    HomeAiPlusIntroCard(
        isAiPlusChecking(aiChecking),
        aiPlusStatusText(aiStatusText),
        { setAiPlusDetailsShown(aiDetailsShown, true) },
        {
            // A tap while a check is already running is ignored, so only one access-check
            // coroutine runs at a time.
            if (!isAiPlusChecking(aiChecking)) {
                setAiPlusChecking(aiChecking, true)
                // The status text is set before launching, so the card shows progress as soon as
                // it is tapped.
                setAiPlusStatusText(aiStatusText, "承認状態を確認しています...")
                scope.launch {
                    aiPlusAccessCheck(context, aiChecking, onShortcut, aiStatusText)
                }
            }
        },
    ) {
        // The hidden flag is written to preferences as well as to the in-memory state, which hides
        // the card at once.
        preferences!!.edit {
            putBoolean("home_ai_plus_card_hidden", true)
        }
        setAiPlusCardHidden(aiCardHidden, true)
    }
}

private suspend fun aiPlusAccessCheck(
    context: Context,
    checking: MutableState<Boolean>,
    openAi: (HomeShortcut) -> Unit,
    status: MutableState<String>,
) {
    val result = checkAiPlusAccessState(context)
    // The checking flag is cleared before branching, so the card can be tapped again whichever way
    // the result goes.
    setAiPlusChecking(checking, false)
    if (result.access.isAvailable) {
        setAiPlusStatusText(status, "")
        openAi(HomeShortcut.AI)
        // Returning here keeps the cleared status from being overwritten by the unavailable
        // message below.
        return
    }
    setAiPlusStatusText(status, result.access.userVisibleMessage("WakayamaPedia+", "AIスポーツプラン AI"))
}
