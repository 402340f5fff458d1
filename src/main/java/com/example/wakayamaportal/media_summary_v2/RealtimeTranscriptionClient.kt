/*
 * Builds the JSON text messages for a Gemini Live WebSocket transcription session and parses the
 * frames the server sends back, with a hand-written Base64 encoder for the audio payload. A caller
 * opens the socket with the URI from buildGeminiLiveWebSocketUri. It then sends the setup message,
 * audio messages carrying 16 kHz mono PCM, and finally the audio-stream-end message. Each incoming
 * frame goes through parseGeminiLiveServerMessage, which turns it into one event: setup complete,
 * a go-away notice, or transcription text with a completion flag. The functions share no state.
 */
package com.example.wakayamaportal.media_summary_v2

import java.net.URI
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

private const val Base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

// Standard Base64 with '=' padding.
fun encodeBase64Standard(bytes: ByteArray): String {
    if (bytes.isEmpty()) return ""
    // Each 3 input bytes become 4 output characters, rounded up, so 5 bytes reserve (7/3)*4 = 8
    // characters.
    val builder = StringBuilder((bytes.size + 2) / 3 * 4)
    for (i in bytes.indices step 3) {
        val first = bytes[i].toInt() and 0xff
        val hasSecond = i + 1 < bytes.size
        val hasThird = i + 2 < bytes.size
        val second = if (hasSecond) bytes[i + 1].toInt() and 0xff else 0
        val third = if (hasThird) bytes[i + 2].toInt() and 0xff else 0
        // A lone byte 0x4D gives index 77 ushr 2 = 19 ('T'), then (77 and 3) shl 4 = 16 ('Q'),
        // then two '=' for the absent bytes, giving "TQ==".
        builder.append(Base64Alphabet[first ushr 2])
        builder.append(Base64Alphabet[((first and 3) shl 4) or (second ushr 4)])
        builder.append(if (hasSecond) Base64Alphabet[((second and 0xf) shl 2) or (third ushr 6)] else '=')
        builder.append(if (hasThird) Base64Alphabet[third and 0x3f] else '=')
    }
    return builder.toString()
}

fun buildGeminiLiveWebSocketUri(websocketUrl: String, token: String): URI {
    // Each '/'-separated segment is form-encoded on its own so the slashes stay literal; spaces
    // become '+', so "a/b c" becomes "a/b+c".
    val encodedToken = token.split("/").joinToString("/") { part ->
        URLEncoder.encode(part, "UTF-8")
    }
    // Uses '&' when the URL already has a query string, so existing parameters are kept.
    val separator = if (websocketUrl.contains("?")) "&" else "?"
    return URI.create("$websocketUrl${separator}access_token=$encodedToken")
}

fun buildGeminiLiveSetupJson(model: String): String {
    // Adds the "models/" prefix only when it is missing, so "x" and "models/x" both send
    // "models/x". It requests text responses, ja-JP input transcription and server-side activity
    // detection.
    return JSONObject()
        .put(
            "setup",
            JSONObject()
                .put(
                    "model",
                    if (model.startsWith("models/")) model else "models/$model"
                )
                .put(
                    "generationConfig",
                    JSONObject().put("responseModalities", JSONArray().put("TEXT"))
                )
                .put(
                    "inputAudioTranscription",
                    JSONObject()
                        .put("languageCodes", JSONArray().put("ja-JP"))
                        .put("mode", "SMART")
                )
                .put(
                    "realtimeInputConfig",
                    JSONObject().put(
                        "automaticActivityDetection",
                        JSONObject()
                            .put("disabled", false)
                            .put("startOfSpeechSensitivity", "START_SENSITIVITY_HIGH")
                            .put("endOfSpeechSensitivity", "END_SENSITIVITY_LOW")
                            .put("prefixPaddingMs", 300)
                            .put("silenceDurationMs", 1000)
                    )
                )
        )
        .toString()
}

/**
 * The mime type declares a 16000 Hz rate, so the bytes must already be 16 kHz mono PCM when passed
 * in.
 */
fun buildGeminiLiveAudioJson(pcm16kMono: ByteArray): String {
    return JSONObject()
        .put(
            "realtimeInput",
            JSONObject().put(
                "audio",
                JSONObject()
                    .put("mimeType", "audio/pcm;rate=16000")
                    .put("data", encodeBase64Standard(pcm16kMono))
            )
        )
        .toString()
}

fun buildGeminiLiveAudioStreamEndJson(): String {
    return JSONObject()
        .put("realtimeInput", JSONObject().put("audioStreamEnd", true))
        .toString()
}

/**
 * Checks run in a fixed order of setupComplete, then goAway, then serverContent, so a frame yields
 * only the first kind it contains.
 */
fun parseGeminiLiveServerMessage(rawJson: String): ParsedLiveTranscriptionEvent {
    // Malformed JSON yields an empty default event instead of throwing.
    val root = runCatching { JSONObject(rawJson) }.getOrNull()
        ?: return ParsedLiveTranscriptionEvent()

    if (root.has("setupComplete")) {
        return ParsedLiveTranscriptionEvent(setupComplete = true)
    }

    val goAway = root.optJSONObject("goAway")
    if (goAway != null) {
        // A missing or blank timeLeft is reported as "soon".
        return ParsedLiveTranscriptionEvent(
            goAwayTimeLeft = goAway.optString("timeLeft").trim().ifBlank { "soon" }
        )
    }

    val content = root.optJSONObject("serverContent") ?: return ParsedLiveTranscriptionEvent()

    // Whitespace-only or absent text becomes null, so callers see text only when it has content.
    val interim = content.optJSONObject("interimInputTranscription")
        ?.optString("text")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    val final = content.optJSONObject("inputTranscription")
        ?.optString("text")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    // Either generationComplete or turnComplete marks the event complete.
    val turnComplete = content.optBoolean("generationComplete", false) ||
        content.optBoolean("turnComplete", false)

    return ParsedLiveTranscriptionEvent(
        interimText = interim,
        finalText = final,
        generationComplete = turnComplete
    )
}
