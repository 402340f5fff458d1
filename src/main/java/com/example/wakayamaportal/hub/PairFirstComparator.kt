/*
 * Orders pairs by their String first element and ignores the second element.
 */
package com.example.wakayamaportal.hub

private class PairFirstComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        compareValues(a.first, b.first)
}
