/*
 * Exchanges JSON over HTTP POST with the AI-access approval function and keeps a local record of a
 * sent request. Every network call goes through post, which needs bind to have set the endpoint
 * and key beforehand. The suspend entry points bind first (checkSharedAiRemoteAccess does it
 * through AiAccess.installId) and run on the IO dispatcher via io. Each payload names its
 * operation in a "mode" field. Callers map each reply, a status code plus a JSON body, to an
 * outcome, a Japanese message or an exception. The student ID of a sent request is stored in
 * shared preferences.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.core.content.edit
import com.example.wakayamaportal.R
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.loadAiRequestIdentity
import com.example.wakayamaportal.ai.loadOrCreateAiDeviceId
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs a blocking call on the IO dispatcher.
 */
internal suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

/**
 * The AI-access approval server. Approval is granted per student ID by an administrator; the app
 * only asks for it, reads its state and, with an admin key, grants or revokes it.
 */
object CloudflareGateway {
    enum class RequestOutcome { SENT, ALREADY_PENDING, NOT_SIGNED_IN, REFUSED, FAILED }

    data class AccessStatus(val unlocked: Boolean, val reason: String, val label: String = "", val validUntilMillis: Long = 0L)

    data class RequestResult(val outcome: RequestOutcome, val detail: String)

    @Volatile
    private var endpoint: String = ""

    @Volatile
    private var apiKey: String = ""

    /**
     * The gateway lives next to the other functions: the last path segment of the function URL is
     * swapped for "pelbenix-ai-access".
     */
    internal fun bind(context: Context) {
        val appContext = context.applicationContext
        // Only the last path segment is replaced: "a/b/x" becomes "a/b/pelbenix-ai-access". A
        // value with no '/' is kept whole and gets "/pelbenix-ai-access" appended.
        endpoint = appContext.getString(R.string.supabase_function_url).trim().substringBeforeLast('/') + "/pelbenix-ai-access"
        apiKey = appContext.getString(R.string.supabase_anon_key).trim()
    }

    /**
     * Blocking: the approval state of this install. A refusal by the server is a normal answer
     * (unlocked = false with its reason), not an exception.
     */
    fun status(installId: String, identity: JSONObject = JSONObject()): AccessStatus {
        // put adds mode and install_id to the passed identity object itself and returns that same
        // object. The default argument builds a fresh one for each call.
        val (code, body) = post(identity.put("mode", "ai_access_status").put("install_id", installId))
        // 401 and 403 count as a refusal and return unlocked = false with the server's error, or
        // "ai_access_not_approved" if it sent none. Any other non-2xx code throws.
        if (code !in 200..299) {
            if (code == 401 || code == 403) return AccessStatus(false, body.optString("error", "ai_access_not_approved"))
            throw IOException("ai access status failed: $code")
        }
        // A 2xx body without "unlocked" reads as false, so a malformed success still keeps access
        // closed.
        return AccessStatus(
            unlocked = body.optBoolean("unlocked", false),
            reason = body.optString("reason"),
            label = body.optString("label"),
            validUntilMillis = body.optLong("valid_until_millis", 0L),
        )
    }

    suspend fun requestSharedAiAccess(context: Context): RequestResult = io {
        bind(context)
        // A failure to load the identity returns NOT_SIGNED_IN before any network call, using the
        // exception message when there is one.
        val identity = runCatching { loadAiRequestIdentity(context) }.getOrElse {
            return@io RequestResult(RequestOutcome.NOT_SIGNED_IN, it.message ?: "アカウントにログインしてください。")
        }
        // Any exception from post, including the unbound-endpoint check or a timeout, becomes
        // FAILED with disabledMessage.
        runCatching {
            val (code, body) = post(identity.attachTo(JSONObject()).put("mode", "ai_access_request").put("install_id", AiAccess.installId(context)))
            when {
                // The already_pending test must come before the plain 2xx case, or a pending
                // request would be reported as newly SENT.
                code in 200..299 && body.optString("status") == "already_pending" ->
                    RequestResult(RequestOutcome.ALREADY_PENDING, "申請済みです。承認をお待ちください。")
                code in 200..299 -> RequestResult(RequestOutcome.SENT, "申請を送信しました。承認後に状態を確認してください。")
                code == 401 || code == 403 -> RequestResult(
                    RequestOutcome.REFUSED,
                    unlockMessage(body.optString("error")) ?: "申請を受け付けられませんでした。",
                )
                else -> RequestResult(RequestOutcome.FAILED, disabledMessage())
            }
        }.getOrElse { RequestResult(RequestOutcome.FAILED, disabledMessage()) }
    }

    /**
     * Unknown reasons return null so that each caller can supply its own fallback text.
     */
    fun unlockMessage(reason: String): String? = when (reason) {
        "ai_access_not_approved" -> "この学籍番号のAI利用はまだ承認されていません。"
        "ai_access_pending" -> "申請は承認待ちです。"
        "ai_access_revoked" -> "AI利用の承認は解除されています。"
        "ai_access_expired" -> "AI利用の承認期限が過ぎています。"
        "ai_identity_mismatch", "ai_identity_required" -> "アカウントを確認できませんでした。ログインし直してください。"
        else -> null
    }

    fun disabledMessage(): String = "承認状態を確認できませんでした。通信状態を確認して、もう一度お試しください。"

    internal fun admin(payload: JSONObject): Pair<Int, JSONObject> = post(payload)

    private fun post(payload: JSONObject): Pair<Int, JSONObject> {
        // check throws IllegalStateException carrying disabledMessage when bind has not run. The
        // callers' runCatching turns this into a failure.
        check(endpoint.isNotBlank()) { disabledMessage() }
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // A connect longer than 15 s or a read longer than 20 s throws a timeout exception out
            // of this method.
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("apikey", apiKey)
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = connection.responseCode
            // errorStream can be null; the text then becomes "". JSONObject("") throws, and
            // runCatching swaps in an empty object, so the body is never null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return code to (runCatching { JSONObject(text) }.getOrElse { JSONObject() })
        } finally {
            // disconnect runs in finally, so the connection is released on both success and
            // exception.
            connection.disconnect()
        }
    }
}

/**
 * The install is identified by the AI device id, created once per install.
 */
fun AiAccess.installId(context: Context): String {
    CloudflareGateway.bind(context)
    return loadOrCreateAiDeviceId(context)
}

/**
 * Asks the approval server whether this student may use AI. A refusal fails with
 * AiAccessDeniedException; a network problem fails with its own exception and leaves the stored
 * state alone.
 */
suspend fun checkSharedAiRemoteAccess(context: Context): Result<AiAccessValidationResult> = io {
    runCatching {
        val installId = AiAccess.installId(context)
        // Unlike a request, a status check goes ahead without an identity and sends an empty
        // object in that case.
        val identity = runCatching { loadAiRequestIdentity(context).attachTo(JSONObject()) }.getOrElse { JSONObject() }
        val status = CloudflareGateway.status(installId, identity)
        // A closed status is turned into AiAccessDeniedException inside runCatching, so callers
        // can tell it apart from an IOException by type.
        if (!status.unlocked) {
            throw AiAccessDeniedException(CloudflareGateway.unlockMessage(status.reason) ?: "まだ承認されていません")
        }
        AiAccessValidationResult(label = status.label, validUntilMillis = status.validUntilMillis)
    }
}

/**
 * Sends the access request; the success value is the student ID the request was sent for.
 */
internal suspend fun submitSharedAiAccessRequest(context: Context): Result<String> {
    val result = CloudflareGateway.requestSharedAiAccess(context)
    // ALREADY_PENDING counts as success too. The student ID comes from the profile as read after
    // the request.
    return when (result.outcome) {
        CloudflareGateway.RequestOutcome.SENT,
        CloudflareGateway.RequestOutcome.ALREADY_PENDING -> Result.success(loadUserProfile(context).studentId)
        else -> Result.failure(IllegalStateException(result.detail))
    }
}

/**
 * Returns "" when no request has been recorded.
 */
internal fun sharedAiAccessRequestSentStudentId(context: Context): String =
    context.getSharedPreferences(HubUiPrefsName, Context.MODE_PRIVATE)
        .getString(KeySharedAiAccessRequestStudentId, "").orEmpty()

internal fun markSharedAiAccessRequestSent(context: Context, studentId: String) {
    context.getSharedPreferences(HubUiPrefsName, Context.MODE_PRIVATE).edit {
        putString(KeySharedAiAccessRequestStudentId, studentId)
    }
}

internal fun markSharedAiAccessRequested(context: Context) {
    markSharedAiAccessRequestSent(context, loadUserProfile(context).studentId)
}

/**
 * "admin_key_invalid" or a 401/403 code yields the key message. Any other failure uses the
 * caller's fallback text.
 */
private fun adminFailure(code: Int, body: JSONObject, fallback: String): Throwable =
    IllegalStateException(
        when (body.optString("error")) {
            "admin_key_invalid" -> "管理キーを確認してください。"
            else -> if (code == 401 || code == 403) "管理キーを確認してください。" else fallback
        }
    )

/**
 * Admin: approves a student. The key is checked by the server.
 */
internal suspend fun Context.grantAiAccessToStudent(
    adminKey: String,
    adminCode: String,
    studentId: String,
    displayName: String,
    note: String,
): Result<AiAccessGrantResult> = io {
    runCatching {
    CloudflareGateway.bind(this)
    val (code, body) = CloudflareGateway.admin(
        JSONObject()
            .put("mode", "ai_access_grant")
            .put("admin_key", adminKey)
            .put("admin_code", adminCode)
            .put("student_id", studentId)
            .put("display_name", displayName)
            .put("note", note)
    )
    // A success body without "student_id" or "valid_until" yields empty strings in the result.
    if (code !in 200..299) throw adminFailure(code, body, "承認できませんでした。")
    AiAccessGrantResult(studentId = body.optString("student_id"), validUntil = body.optString("valid_until"))
    }
}

/**
 * Admin: withdraws a student's approval.
 */
internal suspend fun Context.revokeAiAccessForStudent(adminKey: String, studentId: String): Result<Unit> = io {
    runCatching {
    CloudflareGateway.bind(this)
    val (code, body) = CloudflareGateway.admin(
        JSONObject().put("mode", "ai_access_revoke").put("admin_key", adminKey).put("student_id", studentId)
    )
    // Only the status code matters here; the body is read only for the error mapping.
    if (code !in 200..299) throw adminFailure(code, body, "承認を解除できませんでした。")
    }
}
