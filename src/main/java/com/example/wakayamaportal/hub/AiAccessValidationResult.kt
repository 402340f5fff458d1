/*
 * Pairs a label with a validity end time held in milliseconds.
 */
package com.example.wakayamaportal.hub

data class AiAccessValidationResult(
    val label: String,
    val validUntilMillis: Long
)
