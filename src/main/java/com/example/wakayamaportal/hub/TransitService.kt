/*
 * Picks the weekday or holiday timetable for a day and turns its entries into labelled upcoming
 * departures.
 */
package com.example.wakayamaportal.hub

import java.util.Calendar
import java.util.TimeZone

/**
 * holiday defaults to weekday, so a single list can serve every day.
 */
data class TransitService(
    val weekday: List<TransitRoute>,
    val holiday: List<TransitRoute> = weekday,
    val label: String,
) {
    fun nextDepartures(
        nowMillis: Long,
        limit: Int,
        filterByNow: Boolean = true,
        serviceMillis: Long = nowMillis,
    ): List<TransitDeparture> {
        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { timeInMillis = nowMillis }
        val serviceCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { timeInMillis = serviceMillis }
        val nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // serviceMillis only chooses the list; the minute comparison below always uses nowMillis.
        val source = if (serviceCalendar.isHolidayService()) holiday else weekday
        return source.mapNotNull { route ->
            val minute = route.departureText.toDayMinute() ?: return@mapNotNull null
            // At 08:10 (490), an 08:25 departure (505) gives remaining 15, shown as "15分後";
            // take(limit) applies after this filter.
            if (!filterByNow || minute >= nowMinute) {
                val remaining = minute - nowMinute
                TransitDeparture(label, route.departureText, route.arrivalText, route.routeText, if (!filterByNow) "目安" else if (remaining == 0) "まもなく" else "${remaining}分後")
            } else null
        }.take(limit)
    }
}
