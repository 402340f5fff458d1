/*
 * Breaks ties left by the wrapped comparator by putting pairs whose normalized entry name equals
 * normalizedQuery first; unlike the name-match comparator, it ignores the station complex form.
 */
package com.example.wakayamaportal.transit

import org.json.JSONObject

class SelectEndpointQueryNameComparator<T>(
    private val comparator: Comparator<T>,
    private val normalizedQuery: String,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        // The name comes from the JSON entry's "name" field; a missing field reads as an empty
        // string before normalization.
        val bExact = AndroidTransitApiService.normalizeSuggestionName(
            ((b as Pair<*, *>).first as JSONObject).optString("name"),
        ) == normalizedQuery
        val aExact = AndroidTransitApiService.normalizeSuggestionName(
            ((a as Pair<*, *>).first as JSONObject).optString("name"),
        ) == normalizedQuery
        return compareValues(bExact, aExact)
    }
}
