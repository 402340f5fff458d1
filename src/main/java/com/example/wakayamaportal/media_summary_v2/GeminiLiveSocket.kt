/*
 * Interface for a streaming connection that takes 16 kHz mono PCM chunks, ends turns and reports
 * liveness.
 */
package com.example.wakayamaportal.media_summary_v2

internal interface GeminiLiveSocket : AutoCloseable {
    fun sendAudioChunk(pcm16kMono: ByteArray)
    /** 現在の発話区間を確定させる。 */
    fun finishTurn()
    val lastServerActivityMs: Long get() = System.currentTimeMillis()
    fun isOpen(): Boolean
    /** 既定では何もしない。 */
    fun sendPing() {}
}
