/*
 * Sends audio chunks to a transcription relay as multipart POST requests and keeps each request's
 * state in a RelayJournal tied to the audio file. transcribeManaged runs inside withRelayFileLock,
 * checks the retry identity and loads the journal. It then hands control to pollRelay, passing an
 * exchange callback that performs one HTTP round trip per action. lookupExisting reuses the
 * journal's stored request_id to ask for a status and writes the reply back to the journal.
 * exchange turns a maintenance pause into TranscriptionDeferred, a 429 or 5xx into a synthetic
 * "unavailable" reply with a retry time, and any other non-2xx status into apiError.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.loadAiRequestIdentity
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The connection factory and cancellation check are constructor parameters so they can be
 * replaced; transcribe uses this checkCancelled together with Thread::sleep.
 */
class SupabaseTranscriptionClient(
    private val context: Context,
    private val previouslyAttempted: Boolean = false,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    private val checkCancelled: () -> Unit = {}
) : ManagedTranscriptionClient {
    // After the first managed call, later calls on the same instance report a previous attempt to
    // requireManagedRetryIdentity, even when previouslyAttempted was false.
    private var invoked = false

    override fun transcribe(audioFile: File, title: String, chunkIndex: Int): String =
        transcribeManaged(audioFile, title, chunkIndex, checkCancelled, Thread::sleep) {}

    override fun transcribeManaged(
        audio: File,
        title: String,
        index: Int,
        checkCancelled: () -> Unit,
        sleep: (Long) -> Unit,
        onState: (JSONObject) -> Unit
    ): String = withRelayFileLock(audio, checkCancelled, sleep) {
        // The flag is read before invoked is set, so the first call on a fresh instance passes
        // false unless the constructor said otherwise.
        requireManagedRetryIdentity(audio, previouslyAttempted || invoked)
        val journal = RelayJournal(audio)
        journal.load()
        // Set only after the journal loads, so if the identity check or the load throws, the next
        // call is still treated as a first attempt.
        invoked = true
        pollRelay(
            audio = audio,
            checkCancelled = checkCancelled,
            sleep = sleep,
            onState = onState,
            recoverEmptyResult = false,
            exchange = { id, action ->
                exchange(audio, title, index, id, action)
            }
        )
    }

    // Asks the relay for the status of the request recorded in the journal and stores the answer there.
    internal fun lookupExisting(
        audio: File,
        title: String,
        index: Int
    ): JSONObject = withRelayFileLock(audio, checkCancelled, Thread::sleep) {
        // Always treated as a retry because it needs a request_id written earlier; getString
        // throws JSONException when the journal has none.
        requireManagedRetryIdentity(audio, previouslyAttempted = true)
        val journal = RelayJournal(audio)
        val existing = journal.load()
        val id = existing.getString("request_id")
        val response = exchange(audio, title, index, id, "status")
        existing.put("response", response)
        // The transcript is copied into the journal only when the state is "done" and the text is
        // non-blank; the raw response is stored and returned in every case.
        if (response.optString("state") == "done" && response.optString("transcript").isNotBlank()) {
            existing.put("transcript", response.getString("transcript"))
        }
        journal.save(existing)
        response
    }

    private fun exchange(
        audio: File,
        title: String,
        index: Int,
        requestId: String,
        action: String
    ): JSONObject {
        // Both values are trimmed, so a resource that holds only whitespace counts as missing.
        val requestUrl = context.getString(R.string.cloudflare_transcription_url).trim()
        val anonKey = context.getString(R.string.supabase_anon_key).trim()
        if (requestUrl.isBlank() || anonKey.isBlank()) {
            throw IllegalArgumentException("AI接続設定が見つかりません。")
        }

        val identity = loadAiRequestIdentity(context)
        val boundary = "PelbeNixAi${System.currentTimeMillis()}"
        val connection = openConnection(URL(requestUrl))
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Chunked mode streams the audio in 256 KiB pieces instead of buffering the whole body to
        // learn its length.
        connection.setChunkedStreamingMode(256 * 1024)
        connection.setRequestProperty(
            "Authorization",
            "Bearer ${identity.bearerToken.ifBlank { anonKey }}"
        )
        connection.setRequestProperty("apikey", anonKey)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            connection.outputStream.use { stream ->
                stream.writeFormPart(boundary, "mode", "transcribe_audio")
                stream.writeFormPart(boundary, "request_id", requestId)
                stream.writeFormPart(boundary, "action", action)
                // Only these three actions send a 20-second wait hint; any other action sends
                // none.
                if (action in setOf("status", "submit", "recover_empty")) {
                    stream.writeFormPart(boundary, "wait_ms", "20000")
                }
                if (action == "recover_empty") {
                    stream.writeFormPart(boundary, "consent", "true")
                }
                stream.writeFormPart(boundary, "student_id", identity.studentId)
                stream.writeFormPart(boundary, "identity_hash", identity.identityHash)
                stream.writeFormPart(boundary, "nickname", identity.nickname)
                stream.writeFormPart(boundary, "device_id", identity.deviceId)
                stream.writeFormPart(boundary, "device_label", identity.deviceLabel)
                val mimeType = audio.transcriptionMimeType()
                stream.writeFormPart(boundary, "mime_type", mimeType)
                stream.writeFormPart(boundary, "language", "ja")
                stream.writeFormPart(
                    boundary,
                    "prompt",
                    "聞こえた日本語の発話だけをそのまま文字起こししてください。音声の状態説明、要約、推測は禁止です。"
                )
                stream.writeFormPart(boundary, "source_title", title)
                stream.writeFormPart(boundary, "source_url", "media_summary_v2:$index")

                // Only uploads that create or recover a job carry the audio itself.
                if (action == "submit" || action == "recover_empty") {
                    stream.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                    stream.write(
                        "Content-Disposition: form-data; name=\"audio\"; filename=\"${audio.name}\"\r\n"
                            .toByteArray(Charsets.UTF_8)
                    )
                    stream.write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
                    audio.inputStream().use { input -> input.copyTo(stream) }
                    stream.write("\r\n".toByteArray(Charsets.UTF_8))
                }
                // The closing boundary ends with "--" so the server knows no more parts follow.
                stream.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode comes after the output stream is closed, which completes the
            // upload before the reply is read.
            val status = connection.responseCode
            val rawResponse = readBody(connection, status)
            val parsed = runCatching { JSONObject(rawResponse) }.getOrNull()
            // This check runs before the status-code checks, so a paused reply becomes
            // TranscriptionDeferred even if it arrives with a 5xx status.
            if (parsed?.optString("reason") == "maintenance_pause" || parsed?.optString("state") == "paused") {
                throw TranscriptionDeferred("maintenance_pause")
            }
            // Returned as a normal reply instead of thrown; with no parsable Retry-After header,
            // nextAt is now plus 5000 ms, e.g. 1000 becomes 6000.
            if (status in 500..599 || status == 429) {
                val nextAt = parseRelayRetryAfter(
                    connection.getHeaderField("Retry-After").orEmpty()
                ) ?: (System.currentTimeMillis() + 5_000L)
                return JSONObject()
                    .put("state", "unavailable")
                    .put("reason", "central_unavailable")
                    .put("nextAt", nextAt)
            }
            if (status !in 200..299) {
                throw apiError(status, rawResponse, authenticatedRequest = identity.bearerToken.isNotBlank())
            }
            // A 2xx reply whose body is not a JSON object is rejected here.
            return parsed ?: throw IllegalArgumentException("文字起こし応答を読み込めません。")
        } finally {
            // Runs on every exit path, including the deferred, error and parse-failure throws.
            connection.disconnect()
        }
    }

    // Writes one text part: the boundary line, a Content-Disposition header, a blank line, the
    // UTF-8 value and a closing CRLF.
    private fun OutputStream.writeFormPart(boundary: String, name: String, value: String) {
        write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
        write(value.toByteArray(Charsets.UTF_8))
        write("\r\n".toByteArray(Charsets.UTF_8))
    }
}
