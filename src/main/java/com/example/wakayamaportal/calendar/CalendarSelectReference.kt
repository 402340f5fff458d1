/*
 * Wraps a CalendarViewModel as a one-argument function that passes the chosen date to the view
 * model's select method.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl

private class CalendarSelectReference(receiver: CalendarViewModel) :
    FunctionReferenceImpl(1, receiver, CalendarViewModel::class.java, "select", "select(Ljava/time/LocalDate;)V", 0),
    Function1<LocalDate, Any?> {
    override fun invoke(p1: LocalDate) {
        (receiver as CalendarViewModel).select(p1)
    }
}
