/*
 * Calls planOutboundSyncBatch and resolvePulledTaskStatus directly with plain values, so no app
 * state, server or UI is involved.
 */
package com.example.wakayamaportal.sync

import com.example.wakayamaportal.hub.TaskStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules incremental sync rests on: what a push batch may carry, and whose task status wins on a pull. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    @Test
    fun anOversizeOperationHoldsBackItsEntityOnly() {
        // Entity b's first operation encodes to 600 KiB and is held back. b's 5-byte operation is
        // deferred with it, while a and c keep their order: two deferred.
        val pending = listOf("a" to 10, "b" to 600 * 1024, "b" to 5, "c" to 20)
        val batch = planOutboundSyncBatch(pending, encode = { "x".repeat(it.second) }, entityKey = { "note" to it.first })
        assertEquals(listOf("a" to 10, "c" to 20), batch.operations)
        assertEquals(2, batch.deferredOperations)
    }

    @Test
    fun aQueuedLocalStatusWinsOverThePulledOne() {
        // Arguments are current, pulled and queued status. A queued status wins; with none, the
        // pulled one applies; an unknown pulled name with an empty queue keeps the current status.
        assertEquals(TaskStatus.DONE, resolvePulledTaskStatus(TaskStatus.NEW, "IN_PROGRESS", "DONE"))
        assertEquals(TaskStatus.IN_PROGRESS, resolvePulledTaskStatus(TaskStatus.NEW, "IN_PROGRESS", null))
        assertEquals(TaskStatus.SEEN, resolvePulledTaskStatus(TaskStatus.SEEN, "unknown", ""))
    }
}
