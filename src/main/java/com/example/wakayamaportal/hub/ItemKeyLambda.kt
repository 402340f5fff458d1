/*
 * Turns a per-item key function into a per-index one by passing items[index] to key.
 */
package com.example.wakayamaportal.hub

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
