/*
 * Base comparator over pairs of a JSON entry and a label string: entries with a non-blank feedId
 * whose label does not start with "geo:" sort ahead.
 */
package com.example.wakayamaportal.transit

import org.json.JSONObject

class SelectEndpointFeedIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val (bEntry, bLabel) = b as Pair<*, *>
        val (aEntry, aLabel) = a as Pair<*, *>
        // optString returns an empty string for a missing key, so an entry without feedId never
        // qualifies.
        val bHasFeedId = (bEntry as JSONObject).optString("feedId").isNotBlank() &&
            !(bLabel as String).startsWith("geo:")
        val aHasFeedId = (aEntry as JSONObject).optString("feedId").isNotBlank() &&
            !(aLabel as String).startsWith("geo:")
        return compareValues(bHasFeedId, aHasFeedId)
    }
}
