/*
 * Reports one sync run's outcome, including outbox work left for another pass.
 */
package com.example.wakayamaportal.sync

data class IncrementalSyncResult(
    val revision: Long,
    val pushedOperations: Int,
    val taskCount: Int,
    val needsAnotherPass: Boolean = false,
    val deferredOperations: Int = 0,
)
