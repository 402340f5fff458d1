/*
 * The defaults describe an inactive capability with no account that has not been loaded yet.
 */
package com.example.wakayamaportal.hub

data class PremiumCapabilitySnapshot(
    val active: Boolean = false,
    val modelLabel: String = "Gemini 4 Hydrogen",
    val realtimeTranscription: Boolean = false,
    val loaded: Boolean = false,
    val accountUserId: String = "",
)
