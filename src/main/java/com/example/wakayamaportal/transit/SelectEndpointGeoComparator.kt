/*
 * Breaks ties left by the wrapped comparator: pairs whose label starts with "geo:" sort after all
 * other labels, because false orders before true.
 */
package com.example.wakayamaportal.transit

class SelectEndpointGeoComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(
            ((a as Pair<*, *>).second as String).startsWith("geo:"),
            ((b as Pair<*, *>).second as String).startsWith("geo:"),
        )
    }
}
