/*
 * Breaks ties left by the wrapped comparator: the candidate with the shorter normalized name sorts
 * first, measured on the normalized form rather than the displayed option name.
 */
package com.example.wakayamaportal.transit

class ParseSuggestionsNameLengthComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(
            (a as AndroidTransitApiService.Companion.Candidate).normalizedName.length,
            (b as AndroidTransitApiService.Companion.Candidate).normalizedName.length,
        )
    }
}
