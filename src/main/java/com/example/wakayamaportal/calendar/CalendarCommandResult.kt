/*
 * Pairs a command with a numeric id, a success flag and an optional error message.
 */
package com.example.wakayamaportal.calendar

data class CalendarCommandResult(
    val id: Long,
    val command: CalendarCommand,
    val succeeded: Boolean,
    val errorMessage: String? = null
)
