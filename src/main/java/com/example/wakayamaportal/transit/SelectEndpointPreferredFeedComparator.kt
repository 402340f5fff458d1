/*
 * Breaks ties left by the wrapped comparator by putting pairs whose label prefix before the first
 * colon equals preferredFeed first; a blank preferredFeed makes every pair tie.
 */
package com.example.wakayamaportal.transit

class SelectEndpointPreferredFeedComparator<T>(
    private val comparator: Comparator<T>,
    private val preferredFeed: String,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        return compareValues(
            preferredFeed.isNotBlank() && ((b as Pair<*, *>).second as String).substringBefore(":") == preferredFeed,
            preferredFeed.isNotBlank() && ((a as Pair<*, *>).second as String).substringBefore(":") == preferredFeed,
        )
    }
}
