package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.wakayamaportal.hub.AppAction
import com.example.wakayamaportal.hub.AppSegmentedControl
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixShape

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CalendarScreen(
    endpoint: String,
    userId: String?,
    canEdit: Boolean,
    onBack: () -> Unit,
    viewModel: CalendarViewModel = viewModel(key = endpoint) { CalendarViewModel(endpoint) },
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val commandResult = viewModel.commandResult.collectAsStateWithLifecycle().value
    val events = viewModel.events(userId)
    // Rebuilt on every recomposition from the events visible on the selected date, so it follows
    // both date changes and event reloads.
    val selectedDay = events
        .filter { it.visibleOn(uiState.selectedDate) }
        .map { it.toCalendarDay(userId) }
        .toDayState(uiState.selectedDate)
    // These four are remembered but not saveable, so they reset on configuration change; only
    // isDayMode below survives that.
    var selectedEventId by remember { mutableStateOf("") }
    var selectedRevision by remember { mutableStateOf("") }
    var pendingEventId by remember { mutableStateOf("") }
    var pendingAction by remember { mutableStateOf("") }
    val colors = LocalPelbeNixTheme.current
    var isDayMode by rememberSaveable { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        color = MaterialTheme.colorScheme.background,
    ) {
        // safeDrawingPadding keeps the header and the add button clear of system bars and cutouts.
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CalendarIconAction(
                    label = "戻る",
                    symbol = UiSymbol.Back,
                    onClick = onBack,
                )
                Text(
                    if (isDayMode) "日別の予定" else "カレンダー",
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Refresh and all date navigation are disabled while uiState.isProcessing is true.
                CalendarIconAction(
                    label = "再読み込み",
                    symbol = UiSymbol.Refresh,
                    enabled = !uiState.isProcessing,
                    onClick = viewModel::load,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Index 0 is the month view, index 1 the day view.
                AppSegmentedControl(
                    listOf("月", "日別"),
                    if (isDayMode) 1 else 0,
                    { index -> isDayMode = index == 1 },
                    Modifier.weight(1f),
                )
                TextButton(
                    onClick = { viewModel.select(LocalDate.now(CalendarCampusZone)) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !uiState.isProcessing,
                ) {
                    Text("今日")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CalendarIconAction(
                    label = if (isDayMode) "前日" else "前月",
                    symbol = UiSymbol.Back,
                    enabled = !uiState.isProcessing,
                    onClick = {
                        if (isDayMode) {
                            // minusDays rolls across month and year boundaries on its own.
                            viewModel.select(uiState.selectedDate.minusDays(1))
                        } else {
                            // Always jumps to day 1 of the previous month, which exists in every
                            // month; keeping the day number could fail, as from the 31st into a
                            // 30-day month.
                            viewModel.select(uiState.month.minusMonths(1).atDay(1))
                        }
                    },
                )
                Column(
                    modifier = Modifier.weight(1f).padding(vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The year gets its own line only in day mode, because the day label below
                    // carries no year.
                    if (isDayMode) {
                        Text(
                            "${uiState.selectedDate.year}年",
                            color = if (isDesk(colors)) deskInk else colors.muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        if (isDayMode) {
                            // Locale.JAPAN makes the E field a Japanese weekday abbreviation, e.g.
                            // 月 for Monday, giving labels like 4月1日（月）.
                            uiState.selectedDate.format(DateTimeFormatter.ofPattern("M月d日（E）", Locale.JAPAN))
                        } else {
                            "${uiState.month.year}年${uiState.month.monthValue}月"
                        },
                        modifier = Modifier.testTag("calendar-current-date"),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                CalendarIconAction(
                    label = if (isDayMode) "翌日" else "翌月",
                    symbol = UiSymbol.ChevronRight,
                    enabled = !uiState.isProcessing,
                    onClick = {
                        if (isDayMode) {
                            viewModel.select(uiState.selectedDate.plusDays(1))
                        } else {
                            // Same rule forward: next month, day 1.
                            viewModel.select(uiState.month.plusMonths(1).atDay(1))
                        }
                    },
                )
            }
            if (uiState.isProcessing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // weight(1f) gives only the leftover height to this scrolling column, so the header
            // rows and the add button stay fixed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .testTag("calendar-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                uiState.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // Only failed commands are shown here; a success adds nothing, and a failure
                // without a message renders as empty text.
                if (commandResult != null && !commandResult.succeeded) {
                    Text(commandResult.errorMessage ?: "", color = MaterialTheme.colorScheme.error)
                }
                // The day grid appears only in month view; day view shows just the list and cards.
                if (!isDayMode) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = pelbeNixShape(14),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        CalendarDayGridContent(viewModel = viewModel, uiState = uiState)
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = pelbeNixShape(14),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    CalendarEventListContent(
                        events = events,
                        day = selectedDay,
                        colors = colors,
                        isDayMode = isDayMode,
                        uiState = uiState,
                    )
                }
                // A card is drawn for every event from the view model, not only those on the
                // selected day.
                for (event in events) {
                    CalendarEventCard(
                        event,
                        canEdit,
                        {
                            selectedEventId = event.id
                            // The revision is captured at tap time, so the open edit is tied to
                            // the data the user was looking at.
                            selectedRevision = uiState.revision
                        },
                        {
                            pendingEventId = event.id
                            // The same captured revision is shared with the pending action.
                            selectedRevision = uiState.revision
                        },
                        viewModel::runCommand,
                    )
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = pelbeNixShape(14),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    CalendarFooterContent(
                        colors = colors,
                        day = selectedDay,
                        canEdit = canEdit,
                        viewModel = viewModel,
                        pendingAction = pendingAction,
                        onPendingActionChange = { pendingAction = it },
                        uiState = uiState,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
            // "new" opens the editor for a fresh personal event.
            AppAction(
                "個人の予定を追加",
                {
                    selectedEventId = "new"
                    selectedRevision = uiState.revision
                },
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                UiSymbol.Plus,
                true,
                canEdit,
            )
        }
    }
}
