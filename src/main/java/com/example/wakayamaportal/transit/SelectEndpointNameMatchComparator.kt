/*
 * Breaks ties left by the wrapped comparator by putting entry-label pairs whose entry name matches
 * the query first.
 */
package com.example.wakayamaportal.transit

import org.json.JSONObject

class SelectEndpointNameMatchComparator<T>(
    private val comparator: Comparator<T>,
    private val normalizedQuery: String,
    private val normalizedComplex: String,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        // An entry counts as exact if either form matches: the suggestion form against
        // normalizedQuery, or the station complex form against normalizedComplex; both expected
        // values must come from the same functions.
        val bName = ((b as Pair<*, *>).first as JSONObject).optString("name")
        val bExact = AndroidTransitApiService.normalizeSuggestionName(bName) == normalizedQuery ||
            AndroidTransitApiService.normalizeStationComplexName(bName) == normalizedComplex
        val aName = ((a as Pair<*, *>).first as JSONObject).optString("name")
        val aExact = AndroidTransitApiService.normalizeSuggestionName(aName) == normalizedQuery ||
            AndroidTransitApiService.normalizeStationComplexName(aName) == normalizedComplex
        // Arguments go in reverse, so when a is exact and b is not, compareValues(false, true) is
        // negative and a sorts ahead.
        return compareValues(bExact, aExact)
    }
}
