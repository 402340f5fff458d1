/*
 * Holds premium status and optional expiry; realtimeTranscription defaults to active, and
 * modelLabel picks a label by active when premiumModelLabel yields null.
 */
package com.example.wakayamaportal.hub

import java.time.Instant

data class PremiumAccessState(
    val active: Boolean,
    val expiresAt: Instant?,
    val model: String = "",
    val realtimeTranscription: Boolean = active,
) {
    val modelLabel: String
        get() = premiumModelLabel(model) ?: if (active) "Gemini 4 Neon" else "Gemini 4 Hydrogen"
}
