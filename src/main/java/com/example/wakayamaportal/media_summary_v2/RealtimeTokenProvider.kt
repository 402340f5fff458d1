/*
 * Single-method interface that supplies a realtime token grant and can be written as a lambda.
 */
package com.example.wakayamaportal.media_summary_v2

internal fun interface RealtimeTokenProvider {
    fun issueToken(): RealtimeTokenGrant
}
