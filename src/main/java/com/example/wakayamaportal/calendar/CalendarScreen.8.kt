package com.example.wakayamaportal.calendar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun setAbsentCommand(
    onCommand: (CalendarCommand) -> Unit,
    event: CalendarEvent,
) {
    // Sends the inverse of the event's current plannedAbsent flag, so each call toggles absence.
    onCommand(CalendarCommand.SetAbsent(eventId = event.id, absent = !event.plannedAbsent))
}

private fun hideCommand(
    onCommand: (CalendarCommand) -> Unit,
    event: CalendarEvent,
) {
    // Only ever requests hiding; this helper never unhides an event.
    onCommand(CalendarCommand.SetHidden(eventId = event.id, hidden = true))
}

private fun resetOverrideCommand(
    onCommand: (CalendarCommand) -> Unit,
    event: CalendarEvent,
) {
    onCommand(CalendarCommand.ResetOverride(eventId = event.id))
}

private fun currentState(
    state: State<CalendarUiState>,
): CalendarUiState {
    return state.value
}

private fun assignState(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}
