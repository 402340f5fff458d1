package com.example.wakayamaportal.media_summary_v2

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The live transcription socket on OkHttp's WebSocket. Once open it sends the setup for the grant's
 * model; each server message is handed to [onEvent] parsed. [onLost] hears a close or failure that
 * this side did not ask for; after [close] nothing more is handed on.
 */
internal class OkHttpGeminiLiveSocket(
    grant: RealtimeTokenGrant,
    private val onEvent: (ParsedLiveTranscriptionEvent) -> Unit,
    private val onLost: () -> Unit,
) : GeminiLiveSocket {
    @Volatile private var open = false
    @Volatile private var closing = false

    private val socket: WebSocket = client.newWebSocket(
        Request.Builder().url(buildGeminiLiveWebSocketUri(grant.websocketUrl, grant.token).toString()).build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open = true
                webSocket.send(buildGeminiLiveSetupJson(grant.model))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!closing) onEvent(parseGeminiLiveServerMessage(text))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                lost()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost()
        },
    )

    private fun lost() {
        open = false
        if (!closing) onLost()
    }

    override fun sendAudioChunk(pcm16kMono: ByteArray) {
        socket.send(buildGeminiLiveAudioJson(pcm16kMono))
    }

    override fun finishTurn() {
        socket.send(buildGeminiLiveAudioStreamEndJson())
    }

    override fun isOpen(): Boolean = open

    override fun close() {
        closing = true
        open = false
        socket.close(1000, null)
    }

    private companion object {
        val client = OkHttpClient()
    }
}
