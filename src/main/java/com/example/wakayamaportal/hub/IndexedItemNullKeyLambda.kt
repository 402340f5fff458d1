/*
 * Gives a null key for every index, but still reads items[index], which throws for an index out of
 * range.
 */
package com.example.wakayamaportal.hub

private class IndexedItemNullKeyLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
