/*
 * Draws the calendar screen from the state that CalendarViewModel exposes as a flow. It shows a
 * header with navigation, a month grid or a day view, one card per visible event, a history card,
 * and the event editor and delete dialog. Each user action becomes a CalendarCommand passed to
 * model.execute. Save and delete also pass the revision that was recorded when the editor or
 * dialog opened. The State holder itself is handed to the helpers, so they read the latest values
 * when a button is tapped rather than a value captured earlier.
 */
package com.example.wakayamaportal.calendar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.wakayamaportal.hub.AppAction
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.AppSegmentedControl
import com.example.wakayamaportal.hub.LocalHubTheme
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.DeskInk
import com.example.wakayamaportal.ui.theme.DeskLine
import com.example.wakayamaportal.ui.theme.DeskPaper
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import com.example.wakayamaportal.ui.theme.semantic
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CalendarScreen(
    model: CalendarViewModel,
    initialDayMode: Boolean,
    onBack: () -> Unit,
) {
    // The State object is kept as well as the delegated value below, because selectPrevious,
    // selectNext, MonthGridContent and CalendarContent take the holder and read state.value
    // themselves.
    val state = model.state.collectAsStateWithLifecycle()
    val uiState by state
    // Holds the outcome of the most recent command. Its id drives the LaunchedEffect below, and a
    // failed result supplies the error texts shown in the content column and in the editor.
    val commandResult = uiState.commandResult
    // Null when the selected date is not among the loaded days; the panels below accept a
    // missing day.
    val selectedDay = uiState.days.firstOrNull { it.date == uiState.selectedDate }
    // Hidden events are left out of the agenda; they are listed for restoring in the footer.
    val events = selectedDay?.events.orEmpty().filter { !it.hidden }
    // The open editor ("new" for a fresh personal event) and the event awaiting delete
    // confirmation survive configuration changes.
    var editorEventId by rememberSaveable { mutableStateOf<String?>(null) }
    // Both ids are plain strings, so rememberSaveable can store them without a custom saver.
    var deletionEventId by rememberSaveable { mutableStateOf<String?>(null) }
    // The revision captured when the editor or delete dialog opened, so a change made elsewhere
    // in between is refused instead of overwritten.
    val editorOperationId = rememberSaveable { mutableStateOf("") }
    // Controls whether the deleted-events list in CalendarContent is expanded. It is saveable, so
    // the list stays open or closed across configuration changes.
    val showDeleteRestore = rememberSaveable { mutableStateOf(false) }
    val colors = LocalPelbeNixTheme.current
    // Kept as a MutableState object rather than only a delegate, because selectPrevious,
    // selectNext and SelectedDayContent take the holder. Writes through isDayMode go to this same
    // state.
    val dayMode = rememberSaveable { mutableStateOf(initialDayMode) }
    var isDayMode by dayMode
    val scrollState = rememberScrollState()
    // Editing commands are blocked while a command is running and also while a load error is
    // shown. Refresh below checks only isProcessing, so it stays available to recover from an
    // error.
    val operationEnabled = !uiState.isProcessing && uiState.errorMessage == null
    // Close the editor and the delete dialog once a command has succeeded.
    LaunchedEffect(commandResult?.id) {
        // Keyed on the result id, so each result is handled once and not again on every
        // recomposition. A failed result leaves the editor and dialog open so the error can be
        // shown inside them.
        val result = commandResult ?: return@LaunchedEffect
        // A failed result returns early on purpose, so the user's draft in the editor is not lost.
        if (!result.succeeded) return@LaunchedEffect
        editorEventId = null
        deletionEventId = null
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        color = MaterialTheme.colorScheme.background,
    ) {
        // safeDrawingPadding keeps the header and the bottom add button clear of the system bars
        // and cutouts.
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
                // Takes the remaining width between the back and refresh buttons, so the title
                // cannot push the buttons off the screen.
                Text(
                    if (isDayMode) "日別の予定" else "カレンダー",
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                CalendarIconAction(
                    label = "再読み込み",
                    symbol = UiSymbol.Refresh,
                    enabled = !uiState.isProcessing,
                    onClick = model::refresh,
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
                // Selects today's date in CalendarCampusZone, the same zone the month grid uses to
                // mark today, so the button and the highlighted cell agree.
                TextButton(
                    onClick = { model.select(LocalDate.now(CalendarCampusZone)) },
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
                // The label and the step size both follow the mode. In day mode the step is one
                // day, otherwise it is one month.
                CalendarIconAction(
                    label = if (isDayMode) "前日" else "前月",
                    symbol = UiSymbol.Back,
                    enabled = !uiState.isProcessing,
                    onClick = { selectPrevious(model, dayMode, state) },
                )
                Column(
                    modifier = Modifier.weight(1f).padding(vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The year is shown on its own small line only in day mode, because the day
                    // format below contains no year.
                    if (isDayMode) {
                        Text(
                            "${uiState.selectedDate.year}年",
                            color = if (colors.isDesk) DeskInk else colors.muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        if (isDayMode) {
                            // With Locale.JAPAN the E pattern gives the short Japanese weekday, so
                            // the day and weekday appear together in one line.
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
                    onClick = { selectNext(model, dayMode, state) },
                )
            }
            // Shown only while a command or load is running, the same condition that disables
            // navigation and the grid cells.
            if (uiState.isProcessing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Only this column scrolls, with weight(1f) letting it fill the space between the
            // header and the add button. The add button therefore stays visible below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .testTag("calendar-content"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A load error is shown above everything else. While it is present,
                // operationEnabled is false and every edit action is disabled.
                uiState.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // Only failed commands are shown here; a success adds nothing.
                if (commandResult != null && !commandResult.succeeded) {
                    // A fallback text is used when a failed result carries no message of its own.
                    Text(commandResult.errorMessage ?: "予定を保存できませんでした。", color = MaterialTheme.colorScheme.error)
                }
                // The month grid appears only in month mode. The selected-day summary and the
                // event cards below appear in both modes.
                if (!isDayMode) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = pelbeNixShape(14),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        MonthGridContent(model = model, state = state)
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = pelbeNixShape(14),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    SelectedDayContent(
                        events = events,
                        day = selectedDay,
                        colors = colors,
                        dayMode = dayMode,
                        state = state,
                    )
                }
                // One card for each visible event of the selected day.
                for (event in events) {
                    // Keying by event id ties the remembered expand states to the event, not to
                    // its position. Without the key, a card's open details would move to another
                    // event when the list changes.
                    key(event.id) {
                        // The three flags are plain remember, not saveable, so they reset when a
                        // card leaves the composition, for example after selecting another day.
                        val detailsOpen = remember { mutableStateOf(false) }
                        val overflowing = remember { mutableStateOf(false) }
                        val personalOpen = remember { mutableStateOf(false) }
                        Surface(
                            modifier = Modifier.fillMaxWidth().testTag("calendar-event-${event.id}"),
                            shape = pelbeNixShape(14),
                            color = MaterialTheme.colorScheme.surface,
                        ) {
                            // Edit and delete do not send a command. They open the editor or the
                            // dialog and record the current revision, which saveEventAction or
                            // deleteEventAction later sends with the command.
                            CalendarEventCard(
                                event = event,
                                colors = colors,
                                detailsOpen = detailsOpen,
                                overflowing = overflowing,
                                personalOpen = personalOpen,
                                onCommand = { command -> model.execute(command) },
                                enabled = operationEnabled,
                                onEdit = {
                                    editorEventId = event.id
                                    assignState(editorOperationId, uiState.revision)
                                },
                                onDelete = {
                                    deletionEventId = event.id
                                    assignState(editorOperationId, uiState.revision)
                                },
                            )
                        }
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = pelbeNixShape(14),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    // Naming is swapped here: state is the selected day, which may be null, and
                    // uiState is the whole State holder. CalendarContent reads undo and
                    // deleted-event data from uiState.
                    CalendarContent(
                        colors = colors,
                        state = selectedDay,
                        enabled = operationEnabled,
                        model = model,
                        showDeleteRestore = showDeleteRestore,
                        uiState = state,
                    )
                }
                // Leaves room at the end of the scrolled content so the last card is not flush
                // against the add button.
                Spacer(Modifier.height(12.dp))
            }
            // "new" opens the editor for a fresh personal event.
            AppAction(
                "個人の予定を追加",
                {
                    // The "new" marker makes saveEventAction send Add instead of Edit or
                    // Reschedule.
                    editorEventId = "new"
                    assignState(editorOperationId, uiState.revision)
                },
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                UiSymbol.Plus,
                true,
                operationEnabled,
            )
        }
    }
    // The event is searched across all loaded days, not only the selected one. It is null for
    // "new", and also when the id no longer matches a loaded event, for example after a refresh.
    editorEventId?.let { eventId ->
        val selectedEvent = uiState.days.flatMap(CalendarDayState::events).firstOrNull { it.id == eventId }
        // Keying on the id rebuilds the editor's internal draft when another event is opened,
        // instead of reusing the previous event's fields.
        key(eventId) {
            CalendarEventEditor(
                event = selectedEvent,
                selected = uiState.selectedDate,
                enabled = operationEnabled,
                saveError = commandResult?.takeUnless { it.succeeded }?.errorMessage,
                onDismiss = { editorEventId = null },
                onSave = { draft, scope ->
                    saveEventAction(model, eventId, selectedEvent, editorOperationId, draft, scope)
                },
            )
        }
    }
    // Confirm follows operationEnabled, but cancel is always enabled, so the dialog can be closed
    // while a command is running.
    deletionEventId?.let { eventId ->
        AlertDialog(
            onDismissRequest = { deletionEventId = null },
            confirmButton = {
                TextButton(
                    onClick = { deleteEventAction(model, eventId, editorOperationId) },
                    enabled = operationEnabled,
                ) { Text("削除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { deletionEventId = null }) { Text("キャンセル") }
            },
            title = { Text("個人予定を削除") },
            text = { Text("この回の予定を削除します。削除一覧から復元できます。") },
        )
    }
}

// Steps back by one day in day mode, otherwise by one month.
private fun selectPrevious(
    model: CalendarViewModel,
    dayMode: MutableState<Boolean>,
    state: State<CalendarUiState>,
) {
    // Reads the value when the button is tapped, so repeated taps step from the latest selected
    // date.
    val ui = state.value
    // minusMonths keeps the day of the month where it can and otherwise moves to the last valid
    // day, so stepping from the 31st into a 30-day month lands on the 30th.
    model.select(if (dayMode.value) ui.selectedDate.minusDays(1) else ui.selectedDate.minusMonths(1))
}

// Steps forward by one day in day mode, otherwise by one month.
private fun selectNext(
    model: CalendarViewModel,
    dayMode: MutableState<Boolean>,
    state: State<CalendarUiState>,
) {
    val ui = state.value
    // Same rule as selectPrevious: plusMonths moves to the last valid day when the target month is
    // shorter.
    model.select(if (dayMode.value) ui.selectedDate.plusDays(1) else ui.selectedDate.plusMonths(1))
}

@Composable
private fun MonthGridContent(model: CalendarViewModel, state: State<CalendarUiState>) {
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Reading state.value during composition makes this content recompose on every state
        // change. Remembering the function reference keyed on model keeps the select callback the
        // same object across recompositions.
        CalendarMonthGrid(state.value, remember(model) { model::select })
    }
}

@Composable
private fun SelectedDayContent(
    events: List<Any>,
    day: CalendarDayState?,
    colors: PelbeNixThemeColors,
    dayMode: MutableState<Boolean>,
    state: State<CalendarUiState>,
) {
    // Only the size of events is used, which is why the parameter accepts List<Any>.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = if (dayMode.value) {
                "${events.size}件の予定"
            } else {
                val ui = state.value
                ui.selectedDate.format(DateTimeFormatter.ofPattern("M月d日（E）", Locale.JAPAN)) + " の予定"
            },
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = when (day?.coverage) {
                CalendarCoverage.IMPORTED -> "大学カレンダーの同期済み日です。"
                CalendarCoverage.TIMETABLE_ESTIMATE -> "時間割からの見込みです。休講・授業日は未確認です。"
                else -> "大学予定の同期状況は不明です。空欄でも休講を意味しません。"
            },
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The empty message refers to visible events only. Hidden events of the day are listed
        // separately in CalendarContent.
        if (events.isEmpty()) {
            Text("この日の予定はありません", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// Display and history card: restoring hidden events, undo, and the collapsible list of deleted personal events.
@Composable private fun CalendarContent(
    colors: PelbeNixThemeColors,
    state: CalendarDayState?,
    enabled: Boolean,
    model: CalendarViewModel,
    showDeleteRestore: MutableState<Boolean>,
    uiState: State<CalendarUiState>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("表示・履歴", style = MaterialTheme.typography.titleMedium)
        Text("大学予定と課題は読み取り専用です。欠席予定・非表示・日程変更は、この端末のカレンダー上だけに反映します。", color = colors.muted, style = MaterialTheme.typography.bodySmall)
        // 非表示にした予定だけを復元対象に表示する。
        state?.events.orEmpty().filter { it.hidden }.forEach { event -> TextButton({ model.execute(CalendarCommand.SetHidden(event.id, false)) }, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("非表示の予定を戻す: " + event.title, modifier = Modifier.fillMaxWidth()) } }
        // currentState reads the holder during composition, so this card updates when undo
        // availability or the deleted list changes.
        val ui = currentState(uiState)
        // Shown only when at least one personal change no longer matches its university event. It
        // is styled as a caution.
        if (ui.orphanedOverrideCount > 0) Text("元の大学予定が変わり適用できない個人変更が" + ui.orphanedOverrideCount + "件あります。元データは保持しています。", color = colors.semantic.caution, style = MaterialTheme.typography.bodySmall)
        // Undo needs both a free command slot and undo history reported by the state.
        TextButton({ model.execute(CalendarCommand.Undo) }, enabled = enabled && ui.canUndo, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("戻す", modifier = Modifier.fillMaxWidth()) }
        HorizontalDivider(color = colors.border)
        // The expand toggle is not tied to enabled, so the deleted list can be opened or closed
        // while a command is running. The arrow icon shows the current open or closed state.
        TextButton({ showDeleteRestore.value = !showDeleteRestore.value }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("削除した個人予定を確認", Modifier.weight(1f), textAlign = TextAlign.Start); AppIcon(if (showDeleteRestore.value) UiSymbol.ArrowUp else UiSymbol.ArrowDown, Modifier.size(18.dp)) }
        if (showDeleteRestore.value) {
            // When expanded with nothing deleted, a short note is shown instead of an empty area.
            if (ui.deletedEvents.isEmpty()) Text("削除した個人予定はありません。", color = colors.muted, style = MaterialTheme.typography.bodySmall)
            // Each entry shows the event's date and title, because deleted events may come from
            // any day, not only the selected one.
            ui.deletedEvents.forEach { event -> TextButton({ restoreAction(model, event) }, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("復元: ${event.date} ${event.title}", modifier = Modifier.fillMaxWidth()) } }
        }
    }
}

// Calendar screen helpers: the command actions for reset, restore, save and
// delete, and the icon button used for calendar actions.
private fun resetOverrideAction(model: CalendarViewModel, event: CalendarEvent) {
    // Like restoreAction, this sends no revision. Only saveEventAction and deleteEventAction pass
    // the recorded one.
    model.execute(CalendarCommand.ResetOverride(event.id))
}

private fun restoreAction(model: CalendarViewModel, event: CalendarEvent) {
    model.execute(CalendarCommand.Restore(event.id))
}

private fun saveEventAction(
    model: CalendarViewModel,
    editorEventId: String,
    selected: CalendarEvent?,
    editorOperationId: MutableState<String>,
    draftEvent: CalendarEventDraft,
    editScope: CalendarScope,
) {
    // Chooses the command from the editor's target. "new" sends Add. An event that allows personal
    // overrides sends Reschedule. Any other id, including one whose event is no longer loaded,
    // sends Edit with the chosen scope.
    val command = when (editorEventId) {
        "new" -> CalendarCommand.Add(draftEvent)
        else -> {
            val shouldOverride = selected?.canOverride == true
            if (shouldOverride) {
                // Only the date and the two times from the draft are sent here. The draft's other
                // fields and editScope are not used, because the university event itself is not
                // edited.
                CalendarCommand.Reschedule(
                    editorEventId,
                    draftEvent.date,
                    draftEvent.startTime,
                    draftEvent.endTime,
                )
            } else {
                CalendarCommand.Edit(editorEventId, draftEvent, editScope)
            }
        }
    }
    // Sends the revision recorded when the editor opened, not the current one, so the model can
    // compare the two.
    model.execute(command, editorOperationId.value)
}

private fun deleteEventAction(
    model: CalendarViewModel,
    editorEventId: String,
    editorOperationId: MutableState<String>,
) {
    // Uses the revision recorded when the delete dialog opened.
    model.execute(CalendarCommand.Delete(editorEventId), editorOperationId.value)
}

@Composable
private fun CalendarIconAction(
    label: String,
    symbol: UiSymbol,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val theme = LocalHubTheme.current
    // The fixed 48 dp size gives the touch target. The label becomes the content description
    // because the button shows only an icon.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(48.dp)
            .semantics {
                contentDescription = label
            },
    ) {
        AppIcon(
            symbol = symbol,
            tint = if (enabled) theme.primary else theme.muted.copy(alpha = 0.4f),
        )
    }
}

@Composable
private fun CalendarMonthGrid(
    state: CalendarUiState,
    onSelect: (LocalDate) -> Unit,
) {
    val c = LocalHubTheme.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The headers start on Monday, which matches the leading-cell count computed below.
        listOf("月", "火", "水", "木", "金", "土", "日").forEach { label ->
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
    val first = state.month.atDay(1)
    // Weeks start on Monday: number of empty cells before the 1st
    val leading = (first.dayOfWeek.value - DayOfWeek.MONDAY.value)
    // Example: a month whose 1st is a Wednesday gives 3 − 1 = 2 leading cells. With 31 days that
    // makes 33 cells.
    val totalCells = leading + state.month.lengthOfMonth()
    // Rounds up to whole weeks. The 33-cell example needs (33 + 6) / 7 = 5 rows, and a 28-day
    // month starting on Monday needs exactly 4.
    val rows = (totalCells + 6) / 7
    repeat(rows) { row ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            repeat(7) { col ->
                val dayIndex = row * 7 + col - leading + 1
                if (dayIndex in 1..state.month.lengthOfMonth()) {
                    val date = state.month.atDay(dayIndex)
                    // A date with no loaded day counts as 0 events. Hidden events are excluded,
                    // matching the agenda.
                    val counts = state.days.firstOrNull { it.date == date }
                    val count = counts?.events?.count { !it.hidden } ?: 0
                    val selected = date == state.selectedDate
                    // "Today" is taken in CalendarCampusZone rather than the device's zone.
                    val isToday = date == LocalDate.now(CalendarCampusZone)
                    val cellShape = when {
                        c.isDesk -> RectangleShape
                        else -> pelbeNixShape(10)
                    }
                    // In desk style the selected cell is filled with ink and its text and dot
                    // switch to paper colors. Otherwise it gets a soft info fill.
                    val cellBg = when {
                        selected && c.isDesk -> DeskInk
                        selected -> c.semantic.infoSoft
                        else -> Color.Transparent
                    }
                    // Order matters. A selected cell in the normal style always gets the thicker
                    // selection border, even when it is today. In desk style today keeps its line
                    // border whether or not it is selected.
                    val border = when {
                        selected && !c.isDesk -> BorderStroke(1.5.dp, c.semantic.info)
                        isToday && c.isDesk -> BorderStroke(DeskLine, DeskInk)
                        isToday -> BorderStroke(1.dp, c.semantic.info)
                        else -> null
                    }
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .padding(1.dp),
                        shape = cellShape,
                        color = cellBg,
                        border = border,
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .clip(cellShape)
                                .clickable(
                                    role = Role.Button,
                                    onClick = { onSelect(date) },
                                    enabled = !state.isProcessing,
                                )
                                .semantics { 
                                    this.selected = selected
                                    // The spoken description gives the month, day and event count,
                                    // and adds a selected marker, so screen readers get the
                                    // information the dot and colors carry visually.
                                    contentDescription = "${date.monthValue}月${dayIndex}日、${count}件の予定" + if (selected) "、選択中" else ""
                                },
                            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                dayIndex.toString(),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                color = if (selected && c.isDesk) DeskPaper else c.primary,
                            )
                            Box(
                                modifier = Modifier
                                    .size(4.dp)
                                    .background(
                                        color = when {
                                            // The dot is always laid out but transparent when
                                            // there are no events, so every cell keeps the same
                                            // height.
                                            count <= 0 -> Color.Transparent
                                            selected && c.isDesk -> DeskPaper
                                            else -> c.semantic.info
                                        },
                                        shape = CircleShape,
                                    ),
                            )
                        }
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A single calendar event card showing its time, kind and details and, where
 * allowed, edit, delete and personal override actions.
 */
@Composable
private fun CalendarEventCard(
    event: CalendarEvent,
    colors: PelbeNixThemeColors,
    detailsOpen: MutableState<Boolean>,
    overflowing: MutableState<Boolean>,
    personalOpen: MutableState<Boolean>,
    onCommand: (CalendarCommand) -> Unit,
    enabled: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AppIcon(UiSymbol.Clock, modifier = Modifier.size(16.dp), tint = colors.muted)
            Text(
                text = if (event.timeUnknown) {
                    "時刻未確認"
                } else {
                    // timeUnknown takes precedence. Otherwise a start time with an end time shows
                    // both joined by the escaped separator, a start alone shows only the start,
                    // and no start time at all shows the all-day label.
                    event.startTime?.let { "$it${event.endTime?.let { end -> "\u301c$end" } ?: ""}" }
                        ?: "終日"
                },
                style = MaterialTheme.typography.labelLarge,
                color = colors.primary,
            )
        }
        Text(
            text = when (event.kind) {
                CalendarKind.DEADLINE -> "課題の締切"
                CalendarKind.UNIVERSITY -> "大学予定"
                CalendarKind.TIMETABLE_ESTIMATE -> "時間割・見込み"
                CalendarKind.PREPARATION -> "準備"
                CalendarKind.MAKEUP -> "個人の補講予定"
                else -> "個人予定"
            },
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
        // The source title is shown only for deadlines, and only when it is not blank.
        if (event.kind == CalendarKind.DEADLINE && event.sourceTitle.isNotBlank()) {
            Text(
                text = event.sourceTitle,
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        Text(
            text = event.title,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        if (event.location.isNotBlank()) {
            Text(
                text = event.location,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.muted,
            )
        }
        if (event.description.isNotBlank()) {
            // Collapsed descriptions stop at four lines with an ellipsis. Expanding lifts the
            // limit entirely.
            val maxLines = if (detailsOpen.value) Int.MAX_VALUE else 4
            Text(
                text = event.description,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = remember(detailsOpen, overflowing) { fun(result: TextLayoutResult) { if (!detailsOpen.value) overflowing.value = result.hasVisualOverflow } },
            )
            // The toggle appears only when the collapsed text was cut off, or while the text is
            // expanded so it can be closed again.
            if (overflowing.value || detailsOpen.value) {
                TextButton(
                    onClick = remember(detailsOpen) { fun() { detailsOpen.value = !detailsOpen.value } },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(text = if (detailsOpen.value) "詳細を閉じる" else "詳細を見る") }
            }
        }
        if (event.completed) {
            Text(
                text = "完了済み",
                style = MaterialTheme.typography.bodySmall,
                color = colors.semantic.positive,
            )
        }
        if (event.plannedAbsent) {
            Text(
                text = "欠席する予定（個人設定）",
                style = MaterialTheme.typography.bodySmall,
                color = colors.semantic.caution,
            )
        }
        if (event.personallyRescheduled) {
            Text(
                text = "個人設定で日程を変更しています。大学の予定は変更していません。",
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        // Edit and delete appear only for events that allow editing, and both are disabled
        // together with operationEnabled.
        if (event.canEdit) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = onEdit, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                    Text("編集")
                }
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = enabled,
                    colors = ButtonDefaults.textButtonColors(contentColor = colors.semantic.critical),
                ) {
                    Text("削除")
                }
            }
        }
        // The panel toggle is not tied to enabled, so the panel can be opened while a command
        // runs. Its buttons stay disabled until the command finishes.
        if (event.canOverride) {
            TextButton(
                onClick = remember(personalOpen) { fun() { personalOpen.value = !personalOpen.value } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(text = if (personalOpen.value) "個人設定を閉じる" else "個人設定") }
        }
        if (event.canOverride && personalOpen.value) {
            HorizontalDivider(color = colors.border)
            // Each button toggles or resets one personal override of the university event; the
            // university's own schedule is never changed.
            TextButton(onClick = { setAbsentCommand(onCommand, event) }, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                Text(text = if (event.plannedAbsent) "欠席予定を解除" else "欠席する予定にする")
            }
            // This reuses onEdit. Because the event allows overrides, saveEventAction then sends
            // Reschedule instead of Edit.
            TextButton(onClick = onEdit, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                Text("個人の日程を変更")
            }
            TextButton(onClick = { hideCommand(onCommand, event) }, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                Text("この予定を非表示")
            }
            // Reset is offered only when there is an override to undo.
            if (event.personallyRescheduled || event.plannedAbsent) {
                TextButton(onClick = { resetOverrideCommand(onCommand, event) }, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled) {
                    Text("大学の予定に戻す")
                }
            }
        }
    }
}

private fun setAbsentCommand(
    onCommand: (CalendarCommand) -> Unit,
    event: CalendarEvent,
) {
    // Sends the inverse of the current flag, so the same button both sets and clears the planned
    // absence.
    onCommand(CalendarCommand.SetAbsent(id = event.id, absent = !event.plannedAbsent))
}

private fun hideCommand(
    onCommand: (CalendarCommand) -> Unit,
    event: CalendarEvent,
) {
    // Always hides. Showing the event again goes through the restore buttons in CalendarContent,
    // which send SetHidden with false.
    onCommand(CalendarCommand.SetHidden(id = event.id, hidden = true))
}

private fun resetOverrideCommand(
    onCommand: (CalendarCommand) -> Unit,
    event: CalendarEvent,
) {
    // Removes this event's personal override through the command callback, which CalendarScreen
    // routes to model.execute without a revision.
    onCommand(CalendarCommand.ResetOverride(id = event.id))
}

private fun currentState(
    state: State<CalendarUiState>,
): CalendarUiState {
    // Called during composition, so reading value here subscribes the caller to state changes.
    return state.value
}

private fun assignState(
    state: MutableState<String>,
    value: String,
) {
    // Used by the edit, delete and add actions to record the revision that saveEventAction and
    // deleteEventAction later send.
    state.value = value
}
