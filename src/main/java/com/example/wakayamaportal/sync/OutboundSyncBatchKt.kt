@file:JvmName("OutboundSyncBatchKt")

package com.example.wakayamaportal.sync

/** Largest encoded size a single operation may have, counting the surrounding brackets. */
internal const val MaxSyncOperationsBytes = 500 * 1024

/**
 * Every operation sharing an entity key with an oversize operation is deferred. The remaining
 * operations are taken in order until the count limit or the target byte size is reached.
 */
internal fun <T> planOutboundSyncBatch(
    pending: List<T>,
    limit: Int = 100,
    targetBytes: Int = 450_000,
    encode: (T) -> String,
    entityKey: (T) -> Pair<String, String>
): OutboundSyncBatch<T> {
    val encodedBytes = pending.map { encode(it).toByteArray(Charsets.UTF_8).size }
    // The +2 counts the brackets around an operation sent alone. Such an operation is never sent,
    // nor is anything sharing its entity key.
    val blockedKeys = pending.indices
        .filter { index -> encodedBytes[index] + 2 > MaxSyncOperationsBytes }
        .mapTo(mutableSetOf(), transform = { index -> entityKey(pending[index]) })
    val deferred = pending.count { entityKey(it) in blockedKeys }
    val batch = mutableListOf<T>()
    var currentBytes = 2
    for (index in pending.indices) {
        val operation = pending[index]
        if (entityKey(operation) in blockedKeys) continue
        if (batch.size >= limit) break
        val added = encodedBytes[index] + if (batch.isEmpty()) 0 else 1
        // The first operation is always taken, even above targetBytes; a 460,000-byte operation,
        // for example, goes out alone.
        if (batch.isNotEmpty() && currentBytes + added > targetBytes) break
        batch += operation
        currentBytes += added
    }
    return OutboundSyncBatch(batch, deferred)
}
