/*
 * Breaks ties left by the wrapped comparator: pairs whose label starts with "scrape-nankai:" sort
 * after all other labels.
 */
package com.example.wakayamaportal.transit

class SelectEndpointScrapeNankaiComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(
            !((b as Pair<*, *>).second as String).startsWith("scrape-nankai:"),
            !((a as Pair<*, *>).second as String).startsWith("scrape-nankai:"),
        )
    }
}
