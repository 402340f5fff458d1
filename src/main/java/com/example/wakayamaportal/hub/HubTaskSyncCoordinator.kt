package com.example.wakayamaportal.hub

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Runs task snapshot work under a single shared lock.
 */
object HubTaskSyncCoordinator {
    private val taskSnapshotLock = ReentrantLock()

    /**
     * ReentrantLock lets a block re-enter this lock on the same thread.
     */
    fun <T> withTaskSnapshotLock(block: () -> T): T =
        taskSnapshotLock.withLock(block)
}
