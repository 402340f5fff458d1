/*
 * Token, model, websocket URL, expiry and rotation delay for a realtime session.
 */
package com.example.wakayamaportal.media_summary_v2

internal data class RealtimeTokenGrant(
    val token: String,
    val model: String,
    val websocketUrl: String,
    val expiresAt: String,
    val rotateAfterMs: Long,
)
