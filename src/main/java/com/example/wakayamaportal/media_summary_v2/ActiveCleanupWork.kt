/*
 * Keeps a per-key count of adds not yet matched by removes, so overlapping users of one key keep
 * it active until the last one removes it.
 */
package com.example.wakayamaportal.media_summary_v2

import java.util.concurrent.ConcurrentHashMap

class ActiveCleanupWork {
    private val activeKeys = ConcurrentHashMap<String, Int>()

    fun add(key: String) {
        activeKeys.compute(key) { _, count -> (count ?: 0) + 1 }
    }

    fun remove(key: String) {
        // At a count of one the entry is dropped rather than kept at zero, and removing an absent
        // key changes nothing.
        activeKeys.computeIfPresent(key) { _, count ->
            if (count > 1) count - 1 else null
        }
    }

    fun contains(key: String): Boolean = (activeKeys[key] ?: 0) > 0
}
