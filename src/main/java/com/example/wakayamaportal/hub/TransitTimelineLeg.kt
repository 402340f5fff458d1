/*
 * Describes one timeline step by its label and whether it is a transfer walk.
 */
package com.example.wakayamaportal.hub

data class TransitTimelineLeg(
    val label: String,
    val isTransferWalk: Boolean,
)
