package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.LocalHubTheme
import com.example.wakayamaportal.hub.UiSymbol

// Calendar screen helpers: the command actions for reset, restore, save and
// delete, and the icon button used for calendar actions.
private fun resetOverrideAction(model: CalendarViewModel, event: CalendarEvent) {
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
    // The id "new" marks an unsaved event, so the draft is added rather than applied to an
    // existing id.
    val command = when (editorEventId) {
        "new" -> CalendarCommand.Add(draftEvent)
        else -> {
            // A null selection counts as not overridable and falls through to Edit. Reschedule
            // carries only date, start and end, so other draft changes and editScope are dropped
            // for overridable events.
            val shouldOverride = selected?.canOverride == true
            if (shouldOverride) {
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
    // The operation id is read at call time, so the value current when saving is sent.
    model.execute(command, editorOperationId.value)
}

private fun deleteEventAction(
    model: CalendarViewModel,
    editorEventId: String,
    editorOperationId: MutableState<String>,
) {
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
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(48.dp)
            .semantics {
                // The label is what screen readers announce for this button.
                contentDescription = label
            },
    ) {
        AppIcon(
            symbol = symbol,
            tint = if (enabled) theme.primary else theme.muted.copy(alpha = 0.4f),
        )
    }
}
