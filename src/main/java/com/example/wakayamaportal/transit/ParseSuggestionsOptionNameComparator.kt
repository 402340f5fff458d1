/*
 * Breaks ties left by the wrapped comparator by ordering candidates on option name, using String's
 * natural comparison, which is case-sensitive and goes by character code.
 */
package com.example.wakayamaportal.transit

class ParseSuggestionsOptionNameComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(
            (a as AndroidTransitApiService.Companion.Candidate).option.name,
            (b as AndroidTransitApiService.Companion.Candidate).option.name,
        )
    }
}
