package com.example.wakayamaportal.calendar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.localHubTheme
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import java.util.UUID

@Composable
fun CalendarScreen(
    model: CalendarViewModel,
    initialDay: Boolean,
    onBack: () -> Unit,
) {
    val state by model.state.collectAsState()
    var visiable by rememberSaveable { mutableStateOf(initialDay) }
    var selectedEventId by rememberSaveable { mutableStateOf<String?>(null) }
    var lastActionEventId by rememberSaveable { mutableStateOf("") }
    var deletionEventId by rememberSaveable { mutableStateOf<String?>(null) }
    var saveRequested by rememberSaveable { mutableStateOf(false) }
    // Edits and deletes are blocked while a command is running and while a screen-level error is
    // shown.
    val operationEnabled = !state.isProcessing && state.errorMessage == null
    val commandResult = state.commandResult
    // Close the editor and the delete dialog once a command has succeeded.
    LaunchedEffect(commandResult?.id) {
        // Keyed on the result id, so each result is handled once and not again on every
        // recomposition.
        val result = commandResult ?: return@LaunchedEffect
        // A failed result leaves the editor and dialog open so the error can be shown inside them.
        if (!result.succeeded) return@LaunchedEffect
        selectedEventId = null
        deletionEventId = null
    }
    // Null when the selected date is not among the loaded days; the panels below must accept a
    // missing day.
    val selectedDay = state.days.firstOrNull { it.date == state.selectedDate }
    val colors = localHubTheme.current
    // Hidden events are left out of the agenda, and a missing day gives an empty list.
    val visibleEvents = selectedDay?.events.orEmpty().filter { !it.hidden }
    val scrollState = rememberScrollState()
    // Combines the view mode and the date, e.g. "true:<date>", so a change to either one counts as
    // new content.
    val contentKey = "$visiable:${state.selectedDate}"
    // Saved with the screen, so a rotation or restore with the same content keeps the scroll
    // position. On first composition it already matches, so no scroll happens.
    val scrolledContentKey = rememberSaveable { mutableStateOf(contentKey) }
    // Scroll back to the top whenever the shown content changes.
    LaunchedEffect(contentKey) {
        if (scrolledContentKey.value != contentKey) {
            scrollState.scrollTo(0)
            scrolledContentKey.value = contentKey
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .pelbeNixBackdrop(),
        color = Color.Transparent,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            when (visiable) {
                true ->
                    CalendarHeaderButton(
                        icon = Icons.Default.ArrowBack,
                        label = "Home",
                        onClick = onBack,
                    )
                false ->
                    CalendarHeaderButton(
                        icon = Icons.Default.Add,
                        label = "Button",
                        onClick = { visiable = true },
                    )
            }

            CalendarHero(
                state = state,
                onPlayButton = model::playSelectedDay
            )

            CalendarCalenderPackage(
                state = state,
                selectedDay = selectedDay,
                onSelectDate = model::selectDate,
                onNextDate = { model.shiftMonth(1) },
                onPlayButton = model::playDayPosition
            )

            CalendarDaySummary(
                day = selectedDay,
                state = state,
                onRefresh = { model.selectDate(state.selectedDate) },
                onGrade = { model.selectDate(state.selectedDate) },
                onUserViewer = model::updateUserVisibility,
            )

            // A failed command is reported on its own, whatever the loading state.
            commandResult?.takeUnless(CalendarCommandResult::succeeded)?.let { failure ->
                CalendarErrorPanel(
                    message = failure.errorMessage ?: "予定を保存できませんでした。"
                )
            }

            when {
                // A load error replaces the agenda only while no days are loaded. Once days exist,
                // they stay visible.
                state.errorMessage != null && state.days.isEmpty() ->
                    CalendarErrorPanel(
                        message = state.errorMessage.orEmpty(),
                        retryLabel = "再取得",
                        onRetry = model::refresh,
                    )

                state.isLoading && state.days.isEmpty() ->
                    CalendarStatePanel(label = "カレンダーを読み込んでいます。")

                else -> {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp),
                        border = BorderStroke(
                            1.dp, colors.line
                        )
                    ) {
                        AgendaPresetRow(
                            title = "予定",
                            events = visibleEvents,
                            loading = state.isLoading,
                            compact = false,
                            onAdd = {
                                selectedEventId = UUID.randomUUID().toString()
                            },
                            onClick = { event ->
                                selectedEventId = event.id
                            },
                            onDelete = { event ->
                                deletionEventId = event.id
                            },
                        )
                        // A per-day error appears under the agenda rather than in place of it.
                        if (!selectedDay?.errorMessage.isNullOrBlank()) {
                            CalendarErrorPanel(message = selectedDay?.errorMessage.orEmpty())
                        }
                    }
                }
            }
        }
    }
    selectedEventId?.let { eventId ->
        val selectedEvent = state.days.flatMap(CalendarDayState::events).firstOrNull { it.id == eventId }
        // Resets the editor's internal state whenever a different event is opened.
        key(eventId) {
            CalendarEventEditor(
                event = selectedEvent,
                selectedDate = state.selectedDate,
                operationEnabled = operationEnabled,
                errorMessage = commandResult?.takeUnless { it.succeeded }?.errorMessage,
                onDismiss = { selectedEventId = null },
                onSave = { draft, scope ->
                    lastActionEventId = eventId
                    selectedEvent?.let { event ->
                        model.updateEvent(event = event, draft = draft, scope = scope)
                    } ?: model.updateEvent(eventId = eventId, draft = draft, scope = scope)
                },
            )
        }
    }
    // Stays open until the user cancels or the success effect clears the id.
    deletionEventId?.let { eventId ->
        AlertDialog(
            onDismissRequest = { deletionEventId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        lastActionEventId = eventId
                        model.deleteEvent(eventId)
                    },
                    enabled = operationEnabled
                ) { Text("削除") }
            },
            dismissButton = {
                TextButton(
                    onClick = { deletionEventId = null }
                ) { Text("キャンセル") }
            },
            title = { Text("予定を削除") },
            text = { Text("この予定を削除しますか？") }
        )
    }
}
