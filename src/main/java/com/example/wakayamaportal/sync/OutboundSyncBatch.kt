package com.example.wakayamaportal.sync

/** The operations to send now and the number of operations held back. */
internal data class OutboundSyncBatch<T>(val operations: List<T>, val deferredOperations: Int)
