/*
 * Runs a transcript summary as a server job: it submits one start request, polls with growing
 * delays until the status is "completed", then returns the result's note with the transcript
 * added. An optional checkpoint records each stage, so a later call with the same checkpoint
 * resumes from the saved token or note instead of submitting again.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.IOException
import org.json.JSONObject

/*
 * 全文要約は非同期ジョブです。受付IDを保存したあと、短い間隔で結果だけを
 * 確認します。
 */
internal fun awaitFullTranscriptSummary(
    payload: JSONObject,
    transcript: String,
    request: (JSONObject) -> JSONObject,
    checkCancelled: () -> Unit = {},
    sleep: (Long) -> Unit = { Thread.sleep(it) },
    now: () -> Long = { System.nanoTime() },
    checkpoint: SummaryCheckpoint? = null,
    prepareStartRequest: ((JSONObject) -> (() -> JSONObject)?)? = null
): JSONObject {
    checkCancelled()
    val saved = checkpoint?.load()
    saved?.optJSONObject("note")?.let {
        // A saved finished note returns at once as a copy with the transcript added, and no
        // request is made.
        return JSONObject(it.toString()).put("transcript", transcript)
    }

    var token = saved?.optString("summary_job_token").orEmpty()
    var accepted = saved?.optJSONObject("response") ?: JSONObject().put("status", "queued")

    if (token.isBlank()) {
        // A "submitted" flag with no token means the start may have reached the server but its
        // answer was lost, so this stops rather than risk a duplicate job.
        if (saved?.optBoolean("submitted") == true) {
            throw IllegalStateException(
                "要約要求の受付結果が不明です。元の本文を保持し、重複防止のため自動再送を停止しました。"
            )
        }
        // This puts "mode" into the caller's payload object itself.
        val start = payload.put("mode", "start_transcript_summary")
        val startRequest = prepareStartRequest?.invoke(start) ?: { request(start) }
        checkCancelled()
        // The flag is saved before sending, so a crash during the request is caught by the check
        // above on the next run.
        checkpoint?.save(JSONObject().put("submitted", true))
        try {
            accepted = startRequest()
        } catch (error: AiApiException) {
            if (summaryStartWasRejected(error.statusCode, error.errorCode)) {
                // Recording submitted=false lets a later call send the start request again.
                checkpoint?.save(JSONObject()
                    .put("submitted", false)
                    .put("rejected_http_status", error.statusCode)
                    .put("rejected_error_code", error.errorCode))
            }
            throw error
        }
        token = accepted.optString("summary_job_token")
        if (token.isNotBlank()) {
            checkpoint?.save(JSONObject()
                .put("submitted", true)
                .put("summary_job_token", token)
                .put("response", accepted))
        }
    }
    // A start response without a token fails here with IllegalArgumentException.
    require(token.isNotBlank()) { "要約の受付情報がありません。サーバーの更新を確認してください。" }

    val started = now()
    // now() はナノ秒単位なので、待ち時間の上限は20分になる。
    val deadline = started + 1_200_000_000_000L
    var attempt = 0
    // 連続した一時的な失敗の回数。確認に成功するとリセットされる。
    var failures = 0
    val note = try {
        while (accepted.optString("status") != "completed") {
            checkCancelled()
            if (accepted.optString("status") !in setOf("queued", "in_progress")) {
                throw IllegalStateException("要約の処理状態が不正です。")
            }
            if (now() >= deadline) {
                throw IllegalStateException("要約の待ち時間を超えました。文字起こしは保存されています。再試行してください。")
            }
            // The delay grows by one second per attempt and is capped: attempt 0 waits 3 s,
            // attempt 4 waits 7 s, and attempt 7 and later wait 10 s.
            sleep(minOf(10_000L, 3_000L + attempt.toLong() * 1_000L))
            checkCancelled()
            try {
                accepted = request(JSONObject()
                    .put("mode", "poll_transcript_summary")
                    .put("summary_job_token", token))
                checkpoint?.save(JSONObject()
                    .put("submitted", true)
                    .put("summary_job_token", token)
                    .put("response", accepted))
                failures = 0
            } catch (error: Exception) {
                checkCancelled()
                // Transient errors are an IOException or a message containing those codes or the
                // Japanese word for timeout; the fourth in a row is rethrown.
                if (error is IOException ||
                    error.message.orEmpty().let {
                        "429" in it || "502" in it || "503" in it ||
                            "504" in it || "タイムアウト" in it
                    }
                ) {
                    failures++
                    if (failures > 3) throw error
                } else {
                    throw error
                }
            }
            // This counts failed polls too, so the delay still grows during errors.
            attempt++
        }
        val result = accepted.optJSONObject("note")
            ?: throw IllegalArgumentException("要約結果がありません。")
        result.put("transcript", transcript)
        checkpoint?.save(JSONObject()
            .put("submitted", true)
            .put("summary_job_token", token)
            .put("response", accepted)
            .put("note", result))
        result
    } catch (error: Throwable) {
        // With a checkpoint the job is kept so a later call can resume it; without one the job is
        // released, ignoring any error.
        if (checkpoint == null) runCatching {
            request(JSONObject()
                .put("mode", "release_transcript_summary")
                .put("summary_job_token", token))
        }
        throw error
    }
    // The job is released after success; a failure here is ignored and the note is still returned.
    runCatching {
        request(JSONObject()
            .put("mode", "release_transcript_summary")
            .put("summary_job_token", token))
    }
    return note
}
