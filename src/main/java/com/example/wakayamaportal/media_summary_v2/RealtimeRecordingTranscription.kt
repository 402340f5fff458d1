package com.example.wakayamaportal.media_summary_v2

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Realtime transcription while recording. A relay token from [tokens] opens a live socket; the
 * recorder's frames go to it through [RealtimeSpeechAgc] (held back until the server has confirmed
 * the setup), and the server's transcriptions are gathered in a [RealtimeSessionDocument] and handed
 * to [onSnapshot]. The turn is finished when the recording pauses and at [stop]; the socket is
 * replaced when the grant's rotation time has passed or the server says goAway. Each part's text is
 * saved in [cache] as the batch worker saves it. A refused token or a lost socket ends the session
 * through [onFallback] with the reason. All of it runs on one thread, in order.
 */
internal class RealtimeRecordingTranscription(
    private val feed: RealtimeAudioFeed,
    private val tokens: RealtimeTokenProvider,
    private val cache: RecordingTranscriptCache,
    private val onSnapshot: (LiveTranscriptSnapshot) -> Unit,
    private val onFallback: (reason: String?) -> Unit,
) {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val agc = RealtimeSpeechAgc()
    private val document = RealtimeSessionDocument()
    private val pending = mutableListOf<ByteArray>()
    private var socket: GeminiLiveSocket? = null
    private var generation = 0
    private var ready = false
    private var paused = false
    private var rotateAt = Long.MAX_VALUE
    private var interim = ""

    fun start() {
        executor.scheduleWithFixedDelay({ watch() }, WATCH_MS, WATCH_MS, TimeUnit.MILLISECONDS)
        feed.setAudioFrameListener { frame -> post { send(frame) } }
        post { connect() }
    }

    /** A part has been closed: what was transcribed for it is its text. */
    fun finishPart(file: File) {
        post { cache.saveDirect(file, document.takeCurrentPartText()) }
    }

    /** Finishes the turn, waits for its last transcription, keeps [lastPart]'s text and closes. */
    fun stop(lastPart: File?) {
        feed.setAudioFrameListener(null)
        post {
            rotateAt = Long.MAX_VALUE
            if (ready) socket?.finishTurn()
            executor.schedule({
                document.commitPendingInterimFallback(feed.durationMillis())
                lastPart?.let { cache.saveDirect(it, document.takeCurrentPartText()) }
                interim = ""
                publish("リアルタイム文字起こしを終了しました。")
                release()
                executor.shutdown()
            }, TURN_END_WAIT_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** Runs [task] on the session's thread; once the session has ended (a fallback) there is nothing to do. */
    private fun post(task: () -> Unit) {
        try {
            executor.execute(task)
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun connect() {
        val grant = try {
            tokens.issueToken()
        } catch (error: Exception) {
            return fallBack(error.message)
        }
        val current = ++generation
        rotateAt = System.currentTimeMillis() + grant.rotateAfterMs
        socket = OkHttpGeminiLiveSocket(
            grant,
            onEvent = { event -> post { if (current == generation) onEvent(event) } },
            onLost = { post { if (current == generation) fallBack("リアルタイム接続が切れました。") } },
        )
    }

    private fun onEvent(event: ParsedLiveTranscriptionEvent) {
        val now = feed.durationMillis()
        when {
            event.setupComplete -> {
                ready = true
                pending.forEach { socket?.sendAudioChunk(it) }
                pending.clear()
            }
            event.goAwayTimeLeft != null -> return rotate()
            else -> {
                event.interimText?.let { interim = document.formatInterim(it) }
                event.finalText?.let {
                    document.applyFinalEmission(it, now)
                    interim = ""
                }
                if (event.generationComplete) {
                    document.commitPendingInterimFallback(now)
                    interim = ""
                }
            }
        }
        publish("リアルタイムで文字起こししています。")
    }

    private fun send(frame: ByteArray) {
        val processed = agc.process(frame)
        if (ready) socket?.sendAudioChunk(processed) else pending += processed
    }

    private fun watch() {
        if (feed.isPaused() != paused) {
            paused = !paused
            if (paused && ready) socket?.finishTurn() else agc.resetFilterState()
        }
        if (ready && System.currentTimeMillis() >= rotateAt) rotate()
    }

    /** The old socket finishes its turn and has a moment to send its last text before the next opens. */
    private fun rotate() {
        val old = socket?.takeIf { ready } ?: return
        val current = generation
        ready = false
        old.finishTurn()
        executor.schedule({
            if (current != generation) return@schedule
            ResourceRelease.release(old)
            document.startNewSocketSession()
            interim = ""
            connect()
        }, TURN_END_WAIT_MS, TimeUnit.MILLISECONDS)
    }

    private fun publish(message: String) {
        onSnapshot(
            LiveTranscriptSnapshot(
                mode = RecordingTranscriptionMode.REALTIME,
                connectionState = "connected",
                statusMessage = message,
                lines = document.currentAllLines(),
                interimText = interim,
            ),
        )
    }

    private fun fallBack(reason: String?) {
        feed.setAudioFrameListener(null)
        release()
        executor.shutdown()
        onFallback(reason)
    }

    private fun release() {
        generation++
        ready = false
        socket?.let { ResourceRelease.release(it) }
        socket = null
    }

    private companion object {
        const val WATCH_MS = 500L
        const val TURN_END_WAIT_MS = 1_500L
    }
}
