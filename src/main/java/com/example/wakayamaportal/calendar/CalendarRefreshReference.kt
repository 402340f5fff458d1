/*
 * Wraps a CalendarViewModel as a no-argument function whose invocation calls refresh on that view
 * model.
 */
package com.example.wakayamaportal.calendar

import kotlin.jvm.internal.FunctionReferenceImpl

private class CalendarRefreshReference(receiver: CalendarViewModel) :
    FunctionReferenceImpl(0, receiver, CalendarViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as CalendarViewModel).refresh()
    }
}
