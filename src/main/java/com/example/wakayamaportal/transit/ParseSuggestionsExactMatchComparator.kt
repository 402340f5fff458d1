/*
 * Puts candidates whose normalized name equals the normalized query first.
 */
package com.example.wakayamaportal.transit

class ParseSuggestionsExactMatchComparator<T>(
    private val normalizedQuery: String,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A blank query marks no candidate as exact, so every pair ties at zero and later
        // comparators decide the order.
        val aExact = normalizedQuery.isNotBlank() &&
            (a as AndroidTransitApiService.Companion.Candidate).normalizedName == normalizedQuery
        val bExact = normalizedQuery.isNotBlank() &&
            (b as AndroidTransitApiService.Companion.Candidate).normalizedName == normalizedQuery
        return compareValues(bExact, aExact)
    }
}
