/*
 * Turns an HTTP response into a body string and, on failure, into an AiApiException whose Japanese
 * message depends on the server's error code, the status and the body. readBody reads the success
 * or error stream according to the status. apiError parses the body as JSON to find an error code
 * and a detail. summaryStartWasRejected checks whether a status and code pair is one of four
 * refusals.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.util.Locale
import org.json.JSONObject

/**
 * Only these four status and code pairs return true; for example, 401 with ai_access_not_approved
 * returns false.
 */
internal fun summaryStartWasRejected(statusCode: Int, errorCode: String): Boolean = when (statusCode) {
    401 -> errorCode in setOf("verified_account_required", "ai_identity_required")
    403 -> errorCode in setOf("ai_access_not_approved", "ai_identity_mismatch")
    else -> false
}

/**
 * A missing stream (errorStream can be null) yields an empty string rather than an exception.
 */
internal fun readBody(connection: HttpURLConnection, code: Int): String =
    (if (code in 200..299) connection.inputStream else connection.errorStream)
        ?.bufferedReader(Charsets.UTF_8)
        ?.use(BufferedReader::readText)
        .orEmpty()

internal fun apiError(
    code: Int,
    body: String,
    authenticatedRequest: Boolean = false
): IllegalStateException {
    val normalized = body.lowercase(Locale.ROOT)
    // Takes the first non-blank of user_message, detail and error, or null when the body is not
    // JSON.
    val detail = runCatching {
        val json = JSONObject(body)
        listOf(
            json.optString("user_message"),
            json.optString("detail"),
            json.optString("error")
        ).firstOrNull(String::isNotBlank)
    }.getOrNull()
    // A non-JSON body gives an empty code, which falls through to the status-based messages below.
    val errorCode = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
    return AiApiException(code, errorCode, when (errorCode) {
        "ai_access_not_approved" -> "この学籍番号のAI利用はまだ承認されていません。AI機能・承認から申請してください。"
        "ai_identity_required", "missing_identity_hash" -> "AI機能を使うには、WaDailyアカウントへログインしてください。"
        "ai_identity_mismatch" -> if (authenticatedRequest) "WaDailyアカウントを一度ログアウトし、同じ大学メールでログインし直してください。" else "AI利用の本人確認情報が一致しません。「その他」のアカウントから、承認済みの大学メールでログインしてください。"
        else -> when {
            // This check runs before the 5xx cases, so a 503 whose body mentions "quota" still
            // gets the rate-limit message.
            code == 429 || normalized.contains("rate") ||
                normalized.contains("quota") -> "AI APIの利用制限に達しました。HTTP 429"
            // The server's detail is cut to 220 characters before the status is appended.
            code in 500..599 && !detail.isNullOrBlank() -> "${detail.take(220)} HTTP $code"
            code in 500..599 -> "AIサーバー側で一時的なエラーが発生しました。HTTP $code"
            code == 401 -> if (authenticatedRequest) "ログインの有効期限を確認できませんでした。「その他」のアカウントからログインし直してください。音声は保存されています。" else "AI機能を使うには、「その他」のアカウントでログインし、AI機能・承認で承認を確認してください。音声は保存されています。"
            code == 403 -> detail?.takeIf(String::isNotBlank)
                ?: "AI利用の承認を確認できませんでした。「その他」のAI機能・承認を確認してください。"
            code == 404 -> "AIの接続先が見つかりません。最新のアプリで試してください。音声は保存されています。"
            body.isNotBlank() -> body.take(220)
            else -> "AI APIエラーです。HTTP $code"
        }
    })
}
