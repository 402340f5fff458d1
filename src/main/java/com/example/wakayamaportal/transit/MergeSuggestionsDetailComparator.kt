/*
 * Breaks ties left by the wrapped comparator: station options it treats as equal are then ordered
 * by detail in ascending natural order.
 */
package com.example.wakayamaportal.transit

class MergeSuggestionsDetailComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues((a as TransitStationOption).detail, (b as TransitStationOption).detail)
    }
}
