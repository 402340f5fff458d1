/*
 * One student's AI access request, with identity, device label, status and request times, all as
 * strings.
 */
package com.example.wakayamaportal.hub

data class AiAccessRequest(
    val studentId: String,
    val nickname: String,
    val deviceLabel: String,
    val status: String,
    val requestedAt: String,
    val lastRequestedAt: String
)
