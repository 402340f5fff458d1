/*
 * Module-internal audio source contract: nullable frame listener, pause state and duration
 * queries.
 */
package com.example.wakayamaportal.media_summary_v2

internal interface RealtimeAudioFeed {
    fun setAudioFrameListener(listener: ((ByteArray) -> Unit)?)
    fun isPaused(): Boolean
    fun durationMillis(): Long
}
