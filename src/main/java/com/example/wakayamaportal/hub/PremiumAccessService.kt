/*
 * Fetches or redeems premium AI access for the signed-in account and turns the outcome into a
 * Result. fetchPremiumAccess and redeemPremiumCode both go through requestPremiumAccess. That
 * function runs on the IO dispatcher and builds a PremiumAccessClient from string resources, a
 * session provider backed by premiumIdentityForSession, and a cancellation check. Failures other
 * than cancellation pass through safePremiumException into premiumError, which picks a Japanese
 * message by server code, then by HTTP status. parsePremiumAccessState checks a server JSON reply
 * against the two model patterns at the end of the file, and premiumModelLabel turns a model id
 * into a display label.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.R
import com.example.wakayamaportal.account.AccountServiceException
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.UniversityEmailIdentity
import com.example.wakayamaportal.account.PelbeNixAccountProfile
import com.example.wakayamaportal.account.PelbeNixAccountSession
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Accepts both premium and standard tiers, so "gemini-2.5-neon" gives "Gemini 2.5 Neon" and
 * "gpt-5-luna" gives "GPT-5 Luna". An id without a version, or with another tier, falls through to
 * null.
 */
internal fun premiumModelLabel(model: String): String? {
    Regex("""^gemini-(\d+(?:\.\d+)?)-(neon|hydrogen)$""")
        .matchEntire(model)
        ?.let { match ->
            val version = match.groupValues[1]
            val tier = match.groupValues[2].replaceFirstChar { it.uppercase() }
            return "Gemini $version $tier"
        }

    Regex("""^gpt-(\d+(?:\.\d+)?)-(sol|luna)$""")
        .matchEntire(model)
        ?.let { match ->
            val version = match.groupValues[1]
            val tier = match.groupValues[2].replaceFirstChar { it.uppercase() }
            return "GPT-$version $tier"
        }

    return null
}

internal suspend fun fetchPremiumAccess(
    context: Context
): Result<PremiumAccessSnapshot> {
    return requestPremiumAccess(context = context, code = null)
}

internal suspend fun redeemPremiumCode(
    context: Context,
    code: String
): Result<PremiumAccessSnapshot> {
    return requestPremiumAccess(context = context, code = code)
}

private suspend fun requestPremiumAccess(
    context: Context,
    code: String?
): Result<PremiumAccessSnapshot> = withContext(Dispatchers.IO) {
    // Captured inside the IO block so that the isCancelled lambda checks this request's job;
    // ensureActive throws CancellationException once the job is cancelled.
    val requestContext = currentCoroutineContext()
    try {
        requestContext.ensureActive()
        // The client lambdas capture only the application context, never the caller's context.
        val applicationContext = context.applicationContext
        // sessionProvider builds a new SupabaseAccountService each time it is invoked; when it and
        // isCancelled are called is up to the client.
        val client = PremiumAccessClient(
            endpoint = applicationContext.getString(
                R.string.supabase_function_url
            ).trim(),
            apiKey = applicationContext.getString(
                R.string.supabase_anon_key
            ).trim(),
            sessionProvider = {
                val accountService = SupabaseAccountService(applicationContext)
                premiumIdentityForSession(
                    session = accountService.currentSession(),
                    loadProfile = accountService::loadProfile
                )
            },
            isCancelled = { requestContext.ensureActive() }
        )
        // A null code means a plain status check, and any non-null code, even a blank one, is sent
        // for redemption.
        Result.success(
            if (code == null) client.checkAccess() else client.redeemCode(code)
        )
    } catch (failure: CancellationException) {
        // Rethrown so cancellation propagates instead of becoming a failed Result. This catch must
        // stay before the general Exception catch, which would otherwise swallow it.
        throw failure
    } catch (failure: Exception) {
        Result.failure(safePremiumException(failure))
    }
}

internal fun premiumIdentityForSession(
    session: PelbeNixAccountSession?,
    loadProfile: () -> PelbeNixAccountProfile
): PremiumAccountIdentity? {
    // Without a session the identity is null and no profile is loaded.
    val activeSession = session ?: return null
    // A university address on the session is used directly; otherwise the email is rebuilt from
    // the verified student id in the profile.
    val identityEmail = if (
        UniversityEmailIdentity.isUniversityEmail(activeSession.email)
    ) {
        activeSession.email
    } else {
        val profile = loadProfile()
        // A profile whose userId differs from the session's raises ai_identity_changed rather than
        // mixing two accounts.
        if (profile.userId != activeSession.userId) {
            throw premiumError(
                status = 0,
                serverCode = "ai_identity_changed"
            )
        }
        val email = profile.verifiedStudentId + "@wakayama-u.ac.jp"
        // Both conditions are required: a non-blank universityVerifiedAt and a rebuilt address
        // that passes isUniversityEmail.
        if (
            profile.universityVerifiedAt.isBlank() ||
            !UniversityEmailIdentity.isUniversityEmail(email)
        ) {
            throw premiumError(
                status = 0,
                serverCode = "premium_account_required"
            )
        }
        email
    }
    return PremiumAccountIdentity(
        userId = activeSession.userId,
        bearerToken = activeSession.accessToken,
        email = identityEmail
    )
}

internal fun parsePremiumAccessState(
    response: JSONObject,
    now: Instant = Instant.now()
): PremiumAccessState {
    // opt returns the raw value, so "ok" must be the Boolean true; the string "true" is rejected.
    if (
        response.opt("ok") != true ||
        response.opt("premium_active") !is Boolean
    ) {
        throw premiumError(
            status = 200,
            serverCode = "premium_invalid_response"
        )
    }

    val active = response.getBoolean("premium_active")
    val model = response.optString("model")
    // The flag decides the allowed tier: an active reply must name neon or sol, and an inactive
    // one hydrogen or luna. For example, active with "gpt-5-luna" is rejected.
    val modelPattern = if (active) {
        PremiumModelPattern
    } else {
        StandardModelPattern
    }
    if (!modelPattern.matches(model)) {
        throw premiumError(
            status = 200,
            serverCode = "premium_invalid_response"
        )
    }

    // A missing key gives "" from optString, which fails to parse, so expiresAt is null; that is
    // tolerated only when premium is inactive.
    val expiresAt = runCatching {
        OffsetDateTime.parse(response.optString("expires_at")).toInstant()
    }.getOrNull()
    if (active && expiresAt == null) {
        throw premiumError(
            status = 200,
            serverCode = "premium_invalid_response"
        )
    }

    // Expiry is judged against now, so premium_active true with a past expires_at yields active
    // false while still keeping expiresAt.
    val unexpiredPremium = active && expiresAt?.isAfter(now) == true
    // Realtime needs both the server flag and unexpired premium; when the key is absent, it
    // follows unexpiredPremium alone.
    val realtime = if (response.has("realtime_transcription")) {
        response.optBoolean("realtime_transcription", false) &&
            unexpiredPremium
    } else {
        unexpiredPremium
    }
    return PremiumAccessState(
        active = unexpiredPremium,
        expiresAt = expiresAt,
        model = model,
        realtimeTranscription = realtime
    )
}

/**
 * SocketTimeoutException is a subclass of IOException, so its branch must stay above the
 * IOException branch to keep the timeout code.
 */
private fun safePremiumException(error: Exception): PremiumAccessException {
    return when (error) {
        is PremiumAccessException -> error
        is AccountServiceException -> {
            // Account failures keep their HTTP status, so 401 or 403 style codes still reach the
            // caller.
            premiumError(
                status = error.statusCode,
                serverCode = "premium_session_unavailable"
            )
        }
        is SocketTimeoutException -> {
            premiumError(
                status = 0,
                serverCode = "premium_timeout"
            )
        }
        is IOException -> {
            premiumError(
                status = 0,
                serverCode = "premium_network_unavailable"
            )
        }
        else -> premiumError(
            status = 0,
            serverCode = "premium_unavailable"
        )
    }
}

internal fun premiumError(
    status: Int,
    serverCode: String
): PremiumAccessException {
    // A code that does not start with a lowercase letter, or runs past 80 characters of lowercase
    // letters, digits and underscores, becomes "". The status fallback then chooses the message.
    val safeServerCode = serverCode.takeIf {
        Regex("^[a-z][a-z0-9_]{0,79}$").matches(it)
    }.orEmpty()
    val message = when (safeServerCode) {
        "invalid_premium_code" ->
            "プレミアムコードを確認してください。"
        "premium_code_used" ->
            "このプレミアムコードは使用済みです。"
        "premium_code_disabled" ->
            "このプレミアムコードは無効です。"
        "premium_code_expired" ->
            "このプレミアムコードの入力期限が過ぎています。"
        "premium_access_revoked" ->
            "このコードで有効化したプレミアムは終了しています。新しいコードを入力してください。"
        "premium_already_active" ->
            "プレミアムはすでに有効です。このコードは使用していません。状態を更新してください。"
        "ai_access_not_approved" ->
            "通常のAI利用承認も必要です。「AI機能・承認」で申請・承認状態を確認してください。"
        "premium_account_required",
        "verified_account_required",
        "ai_identity_required" ->
            "「その他 → アカウント・バックアップ」でWaDailyアカウントにログインし、大学メールの本人確認を完了してください。"
        "ai_identity_mismatch",
        "ai_identity_changed" ->
            "本人確認情報が一致しません。WaDailyアカウントにログインし直してください。"
        "premium_session_unavailable" ->
            "ログイン状態を確認できませんでした。「その他 → アカウント・バックアップ」で確認して、もう一度お試しください。"
        "premium_configuration_missing" ->
            "AI接続設定が見つかりません。アプリを最新版へ更新してください。"
        "premium_unavailable" ->
            "プレミアムの利用状態を確認できませんでした。少し待って、もう一度お試しください。"
        "premium_network_unavailable" ->
            "通信できませんでした。接続を確認し、状態を更新してください。"
        "premium_timeout" ->
            "確認がタイムアウトしました。自動で再送しません。状態を更新して確認してください。"
        "premium_invalid_response" ->
            "プレミアムの応答を確認できませんでした。状態を更新して、もう一度確認してください。"
        else -> when {
            // Status messages apply only to codes not listed above. For example, an unknown code
            // with status 429 gives the busy message.
            status == 401 ->
                "ログインの有効期限を確認できませんでした。WaDailyアカウントにログインし直してください。"
            status == 403 ->
                "AI利用の承認を確認できませんでした。「AI機能・承認」を確認してください。"
            status == 404 ->
                "AIの接続先が見つかりません。アプリを最新版へ更新してください。"
            status == 429 ->
                "確認が混み合っています。少し待ってから状態を更新してください。"
            status in 500..599 ->
                "サーバーで一時的なエラーが発生しました。少し待って、もう一度お試しください。"
            else ->
                "プレミアムの確認に失敗しました。状態を更新して確認してください。"
        }
    }
    return PremiumAccessException(
        statusCode = status,
        errorCode = safeServerCode.ifBlank { "premium_request_failed" },
        message = message
    )
}

/**
 * Both patterns are anchored and used only by parsePremiumAccessState to tie the model tier to the
 * active flag.
 */
private val PremiumModelPattern = Regex(
    "^(?:gemini-\\d+(?:\\.\\d+)?-neon|gpt-\\d+(?:\\.\\d+)?-sol)$"
)
private val StandardModelPattern = Regex(
    "^(?:gemini-\\d+(?:\\.\\d+)?-hydrogen|gpt-\\d+(?:\\.\\d+)?-luna)$"
)
