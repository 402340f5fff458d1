package com.example.wakayamaportal

// Tokens captured before a navigation or close are no longer accepted.
class MoodlePageEpoch {
    private var closed = false
    private var generation = 0L

    val isOpen: Boolean get() = !closed
    fun capture(): Long = generation

    fun navigated() {
        generation += 1L
    }

    /**
     * After close() this is always false, whatever the token.
     */
    fun accepts(token: Long): Boolean = !closed && token == generation

    fun close() {
        closed = true
        // Also bumps the generation, so the token current at close no longer matches.
        generation += 1L
    }
}
