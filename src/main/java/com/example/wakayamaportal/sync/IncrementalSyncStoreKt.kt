/*
 * Takes items from the front of the list while the count and the UTF-8 size of their JSON array
 * stay within both limits. The first item is always kept.
 */
package com.example.wakayamaportal.sync

internal fun <T> List<T>.takeBatchWithin(
    limit: Int,
    maxUtf8Bytes: Int,
    encode: (T) -> String,
): List<T> {
    val selected = mutableListOf<T>()
    // JSON配列の括弧2バイトと要素間のカンマ1バイトを含めて数える
    var bytes = 2
    for (operation in take(limit)) {
        val encodedSize = encode(operation).toByteArray(Charsets.UTF_8).size
        val nextBytes = bytes + encodedSize + if (selected.isNotEmpty()) 1 else 0
        // For example, with a budget of 100 and 40-byte items, the running total goes 42, then 83,
        // then 124, so two items are kept.
        if (selected.isNotEmpty() && nextBytes > maxUtf8Bytes) break
        selected += operation
        bytes = nextBytes
    }
    return selected
}
