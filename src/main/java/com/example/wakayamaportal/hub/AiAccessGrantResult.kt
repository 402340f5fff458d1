/*
 * Holds a student's ID and the end of their access grant, as text.
 */
package com.example.wakayamaportal.hub

data class AiAccessGrantResult(
    val studentId: String,
    val validUntil: String
)
