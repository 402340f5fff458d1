/*
 * Adapts a two-argument key function into a per-index key by passing the index together with
 * items[index].
 */
package com.example.wakayamaportal.hub

private class IndexedItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
