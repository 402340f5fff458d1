package com.example.wakayamaportal.calendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.example.wakayamaportal.hub.LocalHubTheme
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixDeskMenu
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import java.time.LocalDate

// Forwards a date picked in the month grid to the given callback.
private fun calendarMonthGridDateSelected(function: (LocalDate) -> Unit, date: LocalDate) {
    function(date)
}

// Card for one calendar event, with funds, edit and delete actions.
@Composable
private fun CalendarEventCard(
    event: CalendarEvent,
    enabled: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCommand: (CalendarCommand) -> Unit
) {
    val palette = LocalHubTheme.current
    // Saveable state keyed on event.id keeps an open delete dialog across recreation but resets it
    // when this card is reused for a different event.
    var deleteOpen by rememberSaveable(event.id) { mutableStateOf(false) }
    var fundsOpen by rememberSaveable(event.id) { mutableStateOf(false) }
    // Plain remember, keyed on id and description, so the open menu closes whenever either changes
    // and is not restored after activity recreation.
    var showFundsMenu by remember(event.id, event.description) { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("calendar-event-${event.id}"),
        shape = pelbeNixShape(14),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight gives the text column only the width left after the buttons, so long titles
            // ellipsize instead of pushing the actions off-screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = event.title,
                    color = palette.text,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(
                    text = intendedAccountingSummary(event),
                    color = palette.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(
                    text = listOf(
                        event.reservedTime,
                        Strings.calendarCategoryText(event.category),
                        if (event.allDay) Strings.CalendarAllDay else event.timeSummary(),
                        event.summary
                    ).joinToString(" · "),
                    color = palette.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // The Box anchors the dropdown to the funds button.
            Box {
                TextButton(
                    onClick = { showFundsMenu = true },
                    modifier = Modifier.testTag("calendar-events-funds-${event.id}")
                ) {
                    Text(Strings.FundsActions)
                }
                PelbeNixDeskMenu(
                    expanded = showFundsMenu,
                    onDismissRequest = { showFundsMenu = false }
                ) {
                    // Deposit is offered only for confirmed budget-fact candidates; otherwise the
                    // item stays disabled regardless of enabled.
                    if (event.isConfirmedBudgetFactCandidate) {
                        DropdownMenuItem(
                            text = { Text(Strings.DepositAction) },
                            enabled = enabled,
                            modifier = Modifier.testTag("calendar-events-deposit-${event.id}"),
                            onClick = {
                                showFundsMenu = false
                                onCommand(CalendarCommand.GenerateConfirmedBudgetFact(event))
                            }
                        )
                    } else {
                        // The disabled placeholder reuses the deposit test tag, so the same tag
                        // resolves whether or not the event qualifies.
                        DropdownMenuItem(
                            text = { Text(Strings.DepositConfirmationRequired) },
                            enabled = false,
                            onClick = {},
                            modifier = Modifier.testTag("calendar-events-deposit-${event.id}")
                        )
                    }
                    // Expense generation requires a confirmed fund input, independent of the
                    // deposit check above.
                    if (event.isConfirmedFundInput) {
                        DropdownMenuItem(
                            text = { Text(Strings.ExpenseAction) },
                            enabled = enabled,
                            modifier = Modifier.testTag("calendar-events-expense-${event.id}"),
                            onClick = {
                                showFundsMenu = false
                                onCommand(CalendarCommand.GenerateConfirmedExpenseFromEvent(event))
                            }
                        )
                    } else {
                        // Same tag as the enabled expense item, letting tests find it in both
                        // states.
                        DropdownMenuItem(
                            text = { Text(Strings.ExpenseConfirmationRequired) },
                            enabled = false,
                            onClick = {},
                            modifier = Modifier.testTag("calendar-events-expense-${event.id}")
                        )
                    }
                }
            }
            TextButton(
                onClick = onEdit,
                modifier = Modifier.testTag("calendar-events-edit-${event.id}")
            ) { Text(Strings.EditShort) }
            TextButton(onClick = { deleteOpen = true }, modifier = Modifier.testTag("calendar-events-delete-${event.id}")) {
                Text(Strings.DeleteShort)
            }
        }
        // Deletion happens only through the confirm button. The dialog flag is cleared before
        // onDelete so the dialog does not linger if the card stays composed.
        if (deleteOpen) {
            AlertDialog(
                onDismissRequest = { deleteOpen = false },
                title = { Text(Strings.DeleteSelectedEventTitle) },
                text = { Text(Strings.DeleteSelectedEventMessage) },
                confirmButton = {
                    Button(
                        onClick = {
                            deleteOpen = false
                            onDelete()
                        },
                        modifier = Modifier.testTag("calendar-events-delete-confirm-${event.id}")
                    ) { Text(Strings.DeleteShort) }
                },
                dismissButton = {
                    TextButton(
                        onClick = { deleteOpen = false },
                        modifier = Modifier.testTag("calendar-events-delete-cancel-${event.id}")
                    ) { Text(Strings.CancelShort) }
                }
            )
        }
    }
}
