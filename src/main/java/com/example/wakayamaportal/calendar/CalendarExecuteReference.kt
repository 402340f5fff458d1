/*
 * Wraps a CalendarViewModel as a one-argument function: invoking it with a command calls execute
 * on that view model and passes only the command.
 */
package com.example.wakayamaportal.calendar

import kotlin.jvm.internal.AdaptedFunctionReference

private class CalendarExecuteReference(receiver: CalendarViewModel) :
    AdaptedFunctionReference(
        1,
        receiver,
        CalendarViewModel::class.java,
        "execute",
        "execute(Lcom/example/wakayamaportal/calendar/CalendarCommand;Ljava/lang/String;)V",
        0,
    ),
    Function1<CalendarCommand, Any?> {
    override fun invoke(p1: CalendarCommand) {
        (receiver as CalendarViewModel).execute(p1)
    }
}
