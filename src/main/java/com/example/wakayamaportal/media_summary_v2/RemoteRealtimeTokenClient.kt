/*
 * Gets a short-lived realtime transcription token from an endpoint set in string resources.
 * issueToken first checks AI access and that the endpoint and anon key are present. It then POSTs
 * the request identity plus the mode and checks the JSON reply before building a
 * RealtimeTokenGrant. Each failure is thrown as a RealtimeTokenException with an error code and a
 * message for the user. The connection factory can be replaced, and the connection is closed in
 * finally whether the call returns or throws.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.loadAiRequestIdentity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

internal class RemoteRealtimeTokenClient(
    private val context: Context,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection }
) : RealtimeTokenProvider {

    override fun issueToken(): RealtimeTokenGrant {
        val appContext = context.applicationContext
        if (!AiAccess.isAiUnlocked(appContext)) {
            throw RealtimeTokenException(
                "ai_access_not_approved",
                AiAccess.lockedMessage()
            )
        }
        val endpoint = appContext.getString(R.string.cloudflare_transcription_url).trim()
        val anonKey = appContext.getString(R.string.supabase_anon_key).trim()
        if (endpoint.isBlank() || anonKey.isBlank()) {
            throw RealtimeTokenException(
                "configuration_missing",
                "リアルタイム文字起こしの接続設定が見つかりません。"
            )
        }

        val identity = loadAiRequestIdentity(appContext)
        val body = identity.attachTo(
            JSONObject().put("mode", "issue_realtime_token")
        ).toString().toByteArray(Charsets.UTF_8)
        val connection = openConnection(URL(endpoint))
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty(
            "Authorization",
            "Bearer ${identity.bearerToken.ifBlank { anonKey }}"
        )
        connection.setRequestProperty("apikey", anonKey)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The length is the byte count of the UTF-8 body, which is larger than the character count
        // when Japanese text is included.
        connection.setRequestProperty("Content-Length", body.size.toString())
        try {
            connection.outputStream.use { output -> output.write(body) }

            val code = connection.responseCode
            val response = readBody(connection, code)
            // A body that is not JSON becomes null here instead of throwing, so it is reported
            // below as an HTTP-status error.
            val value = runCatching { JSONObject(response) }.getOrNull()
            if (code !in 200..299 || value == null || !value.optBoolean("ok")) {
                // For example, a 503 with an empty body gives error "http_503" and the generic
                // fallback message.
                val error = value?.optString("error").orEmpty().ifBlank { "http_$code" }
                throw RealtimeTokenException(
                    error,
                    value?.optString("user_message").orEmpty().ifBlank {
                        when (error) {
                            "premium_required" -> "リアルタイム文字起こしはプレミアムプランで利用できます。"
                            "maintenance_pause" -> "文字起こしサーバーは一時停止中です。"
                            else -> "リアルタイム文字起こしを開始できませんでした。"
                        }
                    }
                )
            }
            val token = value.optString("token").trim()
            val model = value.optString("model").trim()
                .ifBlank { "models/gemini-3.5-transcribe-live" }
            val websocketUrl = value.optString("websocket_url").trim()
                .ifBlank { "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContentConstrained" }
            // A missing token reads as an empty string and also fails this check.
            if (!token.startsWith("auth_tokens/")) {
                throw RealtimeTokenException("invalid_token", "リアルタイム接続トークンが不正です。")
            }
            return RealtimeTokenGrant(
                token = token,
                model = model,
                websocketUrl = websocketUrl,
                expiresAt = value.optString("expires_at"),
                rotateAfterMs = value.optLong("rotate_after_ms", 15 * 60 * 1_000L)
                    .coerceIn(60_000L, 20 * 60_000L)
            )
        } finally {
            connection.disconnect()
        }
    }
}
