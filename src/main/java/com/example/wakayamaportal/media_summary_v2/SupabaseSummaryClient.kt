/*
 * Builds a summary request from a title, course name and transcript and posts it as JSON to a
 * Supabase function whose URL and anon key come from string resources. The two-argument-less
 * summarize fills in the thinking level and passes the payload to awaitFullTranscriptSummary,
 * giving it postJson and preparePostJson as request callbacks. When a checkpoint file is supplied,
 * the whole run goes through withRelayFileLock on that file and a SummaryCheckpoint is passed
 * along; otherwise it runs directly. Connections come from the injectable openConnection factory,
 * and checkSummaryCancelled is shared by the lock and the awaiting step.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.ai.loadAiRequestIdentity
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class SupabaseSummaryClient(
    private val context: Context,
    private val checkpointFile: File? = null,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    private val checkSummaryCancelled: () -> Unit = {}
) : SummaryClient {
    override fun summarize(title: String, courseName: String, transcript: String): JSONObject {
        // An empty thinking level makes summarizeOnce fall back to the saved setting.
        return summarize(title, courseName, transcript, "")
    }

    override fun summarize(
        title: String,
        courseName: String,
        transcript: String,
        thinkingLevel: String
    ): JSONObject {
        // Without a checkpoint file there is nothing to lock, so the request runs at once.
        val checkpointFile = checkpointFile ?: return summarizeOnce(title, courseName, transcript, thinkingLevel)
        return withRelayFileLock(
            checkpointFile,
            checkSummaryCancelled,
            Thread::sleep
        ) {
            summarizeOnce(title, courseName, transcript, thinkingLevel)
        }
    }

    private fun summarizeOnce(
        title: String,
        courseName: String,
        transcript: String,
        thinkingLevel: String
    ): JSONObject {
        // A blank level, such as the empty string from the shorter overload, is replaced by the
        // stored setting's apiValue.
        val level = thinkingLevel.ifBlank { AiThinkingSettings.loadRawOrDefault(context).apiValue }
        val payload = JSONObject().apply {
            put("transcript", transcript)
            put("source_title", title)
            put("source_url", "media_summary_v2")
            put("course_name", courseName)
            put("thinking_level", level)
        }
        return awaitFullTranscriptSummary(
            payload = payload,
            transcript = transcript,
            request = { postJson(it) },
            checkCancelled = checkSummaryCancelled,
            checkpoint = checkpointFile?.let { file ->
                SummaryCheckpoint(
                    file = file,
                    title = title,
                    course = courseName,
                    transcript = transcript
                )
            },
            prepareStartRequest = ::preparePostJson
        )
    }

    internal fun postJson(payloadJson: JSONObject): JSONObject {
        return preparePostJson(payloadJson)()
    }

    // Configuration checks and serialization run eagerly, so a bad setting throws here rather than
    // when the returned lambda is called; each call of the lambda opens a fresh connection that
    // resends the same bytes.
    private fun preparePostJson(payloadJson: JSONObject): () -> JSONObject {
        val functionUrl = context.getString(R.string.supabase_function_url).trim()
        val anonKey = context.getString(R.string.supabase_anon_key).trim()
        if (functionUrl.isBlank() || anonKey.isBlank()) {
            throw IllegalArgumentException("AI接続設定が見つかりません。アプリを最新版に更新してください。")
        }
        val url = URL(functionUrl)
        if (url.protocol !in setOf("http", "https") || url.host.isBlank()) {
            throw IllegalArgumentException("AIの接続先設定が正しくありません。最新のアプリで試してください。")
        }
        val requestIdentity = loadAiRequestIdentity(context)
        val payload = requestIdentity.attachTo(payloadJson).toString()
        val requestBytes = payload.toByteArray()
        // If the request identity has no token of its own, the anon key is sent as the bearer
        // token.
        val bearerToken = requestIdentity.bearerToken.ifBlank { anonKey }
        return {
            val connection = openConnection(url).apply {
                instanceFollowRedirects = true
                connectTimeout = 30_000
                readTimeout = 600_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $bearerToken")
                setRequestProperty("apikey", anonKey)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The length is a byte count, not a character count; for example, a single "あ" is
                // 3 bytes in UTF-8.
                setRequestProperty("Content-Length", requestBytes.size.toString())
            }

            try {
                connection.outputStream.use { output ->
                    output.write(requestBytes)
                }
                // The status is read only after the body has been written and the stream closed.
                val statusCode = connection.responseCode
                val body = readBody(connection, statusCode)
                if (statusCode !in 200..299) {
                    throw apiError(
                        code = statusCode,
                        body = body,
                        authenticatedRequest = requestIdentity.bearerToken.isNotBlank()
                    )
                }
                JSONObject(body)
            } catch (e: SocketTimeoutException) {
                throw IllegalStateException("要約がタイムアウトしました。", e)
            } finally {
                // The connection is disconnected on success, on error status and on any thrown
                // exception.
                connection.disconnect()
            }
        }
    }
}
