/*
 * Breaks ties left by the wrapped comparator: only when that comparator returns zero do previews
 * with fewer transfers sort first.
 */
package com.example.wakayamaportal.transit

class FilterTransferCountComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues((a as TransitRoutePreview).transferCount, (b as TransitRoutePreview).transferCount)
    }
}
