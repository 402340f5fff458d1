/*
 * Records how far an incoming sentence list matched the previous one.
 */
package com.example.wakayamaportal.media_summary_v2

internal data class SentencePrefixAlignment(
    val coveredIncomingCount: Int,
    val lastMatchedPrevIndex: Int,
)
