/*
 * Sends study questions and notes to a remote AI function over HTTP and turns the JSON replies
 * into answer candidates, a plain answer string, or a formatted quiz. Each public method runs the
 * same steps in order: check the AiAccess unlock, read and trim the endpoint and key resources,
 * build a JSONObject with a "mode" field and truncated text, attach the request identity, then
 * pass the body to postJson with its own read timeout. postJson owns the connection and turns any
 * non-2xx status into an IllegalStateException. Each call blocks its thread until the reply is
 * read or times out.
 */
package com.example.wakayamaportal.study

import android.content.Context
import android.content.ContextWrapper
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.aiAuthorizationToken
import com.example.wakayamaportal.ai.attachAiRequestIdentity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the application context instead of the given one, so getString and the AI helpers resolve
 * through it.
 */
class QuizAiService(context: Context) : ContextWrapper(context.applicationContext) {

    /**
     * Notes are deduplicated by id before joining. The joined context is capped at 14,000
     * characters, so later notes can be dropped or cut mid-note. The reply yields at most four
     * candidates: one answer entry plus up to three evidence entries.
     */
    fun findEvidenceWithAi(question: String, notes: List<StudyNote>): List<QuizAnswerCandidate> {
        if (!AiAccess.isAiUnlocked(this)) throw IllegalStateException(AiAccess.lockedMessage().toString())
        val endpoint = getString(R.string.supabase_function_url).trim()
        val anonKey = getString(R.string.supabase_anon_key).trim()
        if (endpoint.isBlank() || anonKey.isBlank()) throw IllegalStateException("AI根拠検索の設定が未設定です。")

        val candidates = notes.distinctBy { it.id }.joinToString("\n\n---\n\n") { note ->
            note.aiContext(question)
        }.take(14000)

        val payload = JSONObject().apply {
            put("mode", "answer_from_notes")
            put("question", question.take(3000))
            put("notes_context", candidates)
            put("source_count", notes.distinctBy { it.id }.size)
        }
        val body = payload.attachAiRequestIdentity(this).toString()

        val response = JSONObject(postJson(endpoint, anonKey, body, 140_000))
        val evidence = response.optJSONArray("evidence") ?: JSONArray()
        val answer = response.optString("answer")
        val reason = response.optString("reason")
        val confidence = response.optString("confidence")
        val questionType = response.optString("question_type")
        // When the server omits note_found, it defaults to true if there is any answer or
        // evidence. For example, a blank answer with two evidence items gives true.
        val noteFound = response.optBoolean("note_found", answer.isNotBlank() || evidence.length() > 0)

        return buildList {
            if (answer.isNotBlank() || reason.isNotBlank()) {
                val title = if (noteFound) "答え" else "ノート内では未確定"
                add(QuizAnswerCandidate(title, formatQuizAnswer(answer, reason, confidence, questionType)))
            }
            // The answer entry plus at most three evidence entries makes four, so the trailing
            // take(4) never removes anything.
            for (i in 0 until minOf(3, evidence.length())) {
                val item = evidence.optJSONObject(i) ?: continue
                val title = item.optString("source_title").ifBlank { "参照ノート" }
                val quote = item.optString("quote")
                val explanation = item.optString("explanation")
                // If both quote and explanation are blank, content is an empty string, and the
                // entry is still added.
                val content = listOfNotNull("根拠: $quote".takeIf { quote.isNotBlank() }, "説明: $explanation".takeIf { explanation.isNotBlank() }).joinToString("\n")
                add(QuizAnswerCandidate(title, content, title))
            }
        }.take(4)
    }

    /**
     * Uses a shorter question cap of 1,200 characters, the fast flag and a 45-second read timeout.
     * A blank answer becomes a fixed fallback message instead of an exception.
     */
    fun askAi(question: String): String {
        if (!AiAccess.isAiUnlocked(this)) throw IllegalStateException(AiAccess.lockedMessage().toString())
        val endpoint = getString(R.string.supabase_function_url).trim()
        val anonKey = getString(R.string.supabase_anon_key).trim()
        if (endpoint.isBlank() || anonKey.isBlank()) throw IllegalStateException("AI質問の設定が未設定です。")

        val payload = JSONObject().apply {
            put("mode", "answer_question")
            put("question", question.take(1200))
            put("fast", true)
        }
        val body = payload.attachAiRequestIdentity(this).toString()

        val response = JSONObject(postJson(endpoint, anonKey, body, 45_000))
        return response.optString("answer").ifBlank { "AIから回答を取得できませんでした。" }
    }

    fun generateAutoQuizWithAi(notes: List<StudyNote>): String {
        if (!AiAccess.isAiUnlocked(this)) throw IllegalStateException(AiAccess.lockedMessage().toString())
        val endpoint = getString(R.string.supabase_function_url).trim()
        val anonKey = getString(R.string.supabase_anon_key).trim()
        if (endpoint.isBlank() || anonKey.isBlank()) throw IllegalStateException("小テスト作成の設定が未設定です。")

        // The raw transcripts, prefixed with lesson titles, are capped at 24,000 characters. The
        // summary context is capped separately at 18,000.
        val source = notes
            .distinctBy { it.id }
            .joinToString("\n\n---\n\n") { note ->
                "授業: ${note.lessonTitle}\n${note.transcript}"
            }
            .take(24_000)
        val summaryNote = notes
            .distinctBy { it.id }
            .joinToString("\n\n---\n\n") { it.quizGenerationContext() }
            .take(18_000)

        val payload = JSONObject().apply {
            put("mode", "generate_auto_quiz")
            put("transcript", source)
            put("summary_note", summaryNote)
            put("source_count", notes.distinctBy { it.id }.size)
        }
        val body = payload.attachAiRequestIdentity(this).toString()

        // This call has the longest read timeout, 180 seconds.
        return formatAutoQuiz(JSONObject(postJson(endpoint, anonKey, body, 180_000)))
    }

    /**
     * The connect timeout is fixed at 30 seconds, and only the read timeout varies per caller. The
     * raw key goes in apikey, while Authorization carries whatever token aiAuthorizationToken
     * derives from it.
     */
    private fun postJson(endpoint: String, anonKey: String, payload: String, timeoutMillis: Int): String {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 30_000
            readTimeout = timeoutMillis
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer ${aiAuthorizationToken(this@QuizAiService, anonKey)}")
            setRequestProperty("apikey", anonKey)
        }

        try {
            connection.outputStream.use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode after the body is written is what sends the request and waits
            // for the status.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, and orEmpty then leaves text as an empty string.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // Prefer a message from the error body; fall back to the HTTP status.
                val serverMessage = runCatching {
                    // A non-JSON body makes runCatching yield an empty string. For example, status
                    // 502 with an HTML page produces "AI通信に失敗しました。HTTP 502".
                    val err = JSONObject(text)
                    err.optString("user_message").ifBlank { err.optString("error") }
                }.getOrDefault("")
                val message = serverMessage.ifBlank { "AI通信に失敗しました。HTTP $status" }
                throw IllegalStateException(message)
            }
            return text
        } finally {
            // Runs on both the normal return and any thrown exception.
            connection.disconnect()
        }
    }
}
