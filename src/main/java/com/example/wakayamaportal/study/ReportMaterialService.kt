/*
 * Sends a study note's summary to a configured AI endpoint and turns the reply into a formatted
 * report material pack. generate checks AI access and settings and builds the JSON request.
 * postJson then makes one blocking POST, and its body text goes to formatReportMaterialPack;
 * failures surface as exceptions.
 */
package com.example.wakayamaportal.study

import android.content.Context
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.ai.aiAuthorizationToken
import com.example.wakayamaportal.ai.attachAiRequestIdentity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class ReportMaterialService(private val context: Context) {

    fun generate(note: StudyNote, thinkingLevel: String = ""): String {
        if (!AiAccess.isAiUnlocked(context)) throw IllegalStateException(AiAccess.lockedMessage())
        val endpoint = context.getString(R.string.supabase_function_url).trim()
        val key = context.getString(R.string.supabase_anon_key).trim()
        // Endpoint and key come from string resources; if either is blank after trimming, the call
        // stops before any network use.
        if (endpoint.isBlank() || key.isBlank()) throw IllegalStateException("AI機能の設定が未設定です。")
        // An empty thinkingLevel falls back to the stored setting's apiValue.
        val thinking = thinkingLevel.ifBlank { AiThinkingSettings.loadRawOrDefault(context).apiValue }
        val body = JSONObject().apply {
            put("mode", "generate_report_material_pack")
            // Only the first 18,000 characters are sent, so a 20,000-character summary loses its
            // last 2,000.
            put("summary_note", note.summaryNoteTextForReportPack().take(18_000))
            put("thinking_level", thinking)
        }
        val requestBody = body.attachAiRequestIdentity(context).toString()
        val response = postJson(endpoint, key, requestBody)
        return formatReportMaterialPack(JSONObject(response))
    }

    @Throws(IOException::class)
    private fun postJson(endpoint: String, anonKey: String, payload: String): String {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 30_000
        // Reading the reply may take up to 180 seconds, while connecting is limited to 30.
        connection.readTimeout = 180_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", "Bearer ${aiAuthorizationToken(context, anonKey)}")
        connection.setRequestProperty("apikey", anonKey)
        return try {
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Non-2xx replies are read from errorStream, and a null stream gives empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Error text prefers user_message, then error. An unparsable body gives an empty
                // message and the HTTP-code fallback, e.g. "HTTP 500".
                val message = runCatching {
                    val json = JSONObject(text)
                    json.optString("user_message").ifBlank { json.optString("error") }
                }.getOrDefault("")
                throw IllegalStateException(message.ifBlank { "AI通信に失敗しました。HTTP $code" })
            }
            text
        } finally {
            // disconnect runs whether the request succeeds or throws.
            connection.disconnect()
        }
    }
}
