/*
 * Breaks ties left by the wrapped comparator: pairs whose label contains "printed-express/"
 * anywhere sort after pairs whose label does not.
 */
package com.example.wakayamaportal.transit

class SelectEndpointPrintedExpressComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(
            !((b as Pair<*, *>).second as String).contains("printed-express/"),
            !((a as Pair<*, *>).second as String).contains("printed-express/"),
        )
    }
}
