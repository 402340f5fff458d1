/*
 * Puts station options whose normalized name equals the query ahead of all others; the query must
 * already be normalized the same way, or nothing matches.
 */
package com.example.wakayamaportal.transit

class MergeSuggestionsExactMatchComparator<T>(
    private val normalizedQuery: String,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aExact = AndroidTransitApiService.normalizeSuggestionName((a as TransitStationOption).name) == normalizedQuery
        val bExact = AndroidTransitApiService.normalizeSuggestionName((b as TransitStationOption).name) == normalizedQuery
        return compareValues(bExact, aExact)
    }
}
