/*
 * Breaks ties left by the wrapped comparator: options with shorter names sort first, so a name of
 * length 3 comes before one of length 5.
 */
package com.example.wakayamaportal.transit

class MergeSuggestionsNameLengthComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues((a as TransitStationOption).name.length, (b as TransitStationOption).name.length)
    }
}
