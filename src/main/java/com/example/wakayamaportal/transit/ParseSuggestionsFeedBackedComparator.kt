/*
 * Breaks ties left by the wrapped comparator by sorting candidates on feedBacked in descending
 * order, because the arguments are passed to compareValues in reverse.
 */
package com.example.wakayamaportal.transit

class ParseSuggestionsFeedBackedComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(
            (b as AndroidTransitApiService.Companion.Candidate).feedBacked,
            (a as AndroidTransitApiService.Companion.Candidate).feedBacked,
        )
    }
}
