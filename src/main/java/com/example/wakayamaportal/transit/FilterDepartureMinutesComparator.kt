/*
 * Orders route previews by departure minutes in descending order, so later departures come first.
 */
package com.example.wakayamaportal.transit

class FilterDepartureMinutesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as TransitRoutePreview).departureMinutes, (a as TransitRoutePreview).departureMinutes)
}
