/*
 * Defines the operations that can be issued against the calendar, each a data class holding a
 * target id and its parameters. Because the interface is sealed, a when over a command can cover
 * every case without an else branch.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate
import java.time.LocalTime

sealed interface CalendarCommand {

    data class Add(
        val draft: CalendarEventDraft
    ) : CalendarCommand

    /**
     * Edit, Delete and Restore act on THIS_OCCURRENCE unless the caller passes another scope.
     */
    data class Edit(
        val id: String,
        val draft: CalendarEventDraft,
        val scope: CalendarScope = CalendarScope.THIS_OCCURRENCE
    ) : CalendarCommand

    data class Delete(
        val id: String,
        val scope: CalendarScope = CalendarScope.THIS_OCCURRENCE
    ) : CalendarCommand

    data class Restore(
        val id: String,
        val scope: CalendarScope = CalendarScope.THIS_OCCURRENCE
    ) : CalendarCommand

    data class SetHidden(
        val id: String,
        val hidden: Boolean
    ) : CalendarCommand

    /**
     * Start and end times default to null, so only a date is required.
     */
    data class Reschedule(
        val id: String,
        val date: LocalDate,
        val startTime: LocalTime? = null,
        val endTime: LocalTime? = null
    ) : CalendarCommand

    data class SetAbsent(
        val id: String,
        val absent: Boolean
    ) : CalendarCommand

    data class ResetOverride(
        val id: String
    ) : CalendarCommand

    /**
     * Undo carries no fields, so a single shared instance serves every request.
     */
    data object Undo : CalendarCommand
}
