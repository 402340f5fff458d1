/*
 * Runs account sign-up, sign-in, email-code verification, password reset, token refresh and
 * sign-out against the Supabase auth REST endpoints, and calls a separate account function, all as
 * blocking HttpURLConnection requests. Every request goes through openConnection and then
 * executeJson, which sends the JSON body, parses the reply and throws AccountServiceException on a
 * non-2xx status or an "ok": false body. Token responses pass through parseSession and are written
 * to AccountSessionStore. currentSession reads that store back, so profile and migration calls
 * need an earlier sign-in. Auth calls send the anon key as bearer unless a user token is passed,
 * while account calls send the stored access token.
 */
package com.example.wakayamaportal.account

import android.content.Context
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.R
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import org.json.JSONObject

class SupabaseAccountService(context: Context) {
    private val appContext = context.applicationContext
    private val anonKey = appContext.getString(R.string.supabase_anon_key).trim()
    private val functionUrl = appContext.getString(R.string.supabase_function_url).trim()
    private val projectUrl = runCatching {
        val uri = URI.create(functionUrl)
        "${uri.scheme}://${uri.host}"
    }.getOrDefault("")
    /**
     * Swaps the last path segment, so ".../functions/v1/name" becomes
     * ".../functions/v1/pelbenix-account".
     */
    private val accountFunctionUrl = functionUrl.substringBeforeLast('/') + "/pelbenix-account"
    private val sessionStore = AccountSessionStore(appContext)

    /**
     * studentIdFromEmail returning null is what rejects non-university addresses; the student id
     * and email go to the server as user metadata under "data".
     */
    fun signUp(universityEmail: String, password: String): AccountSignupResult {
        val email = UniversityEmailIdentity.normalizeEmail(universityEmail)
        val studentId = UniversityEmailIdentity.studentIdFromEmail(email)
            ?: throw IllegalStateException("和歌山大学の学生メール（学籍番号@wakayama-u.ac.jp）を入力してください。")
        validatePassword(password)
        val response = authRequest(
            path = "/auth/v1/signup",
            method = "POST",
            payload = JSONObject()
                .put("email", email)
                .put("password", password)
                .put(
                    "data",
                    JSONObject()
                        .put("student_id", studentId)
                        .put("university_email", email)
                )
        )
        // An access token in the reply means the account is usable at once and the session is
        // stored; otherwise the caller must finish with verifySignupCode using the emailed code.
        return if (response.optString("access_token").isNotBlank()) {
            AccountSignupResult.SignedIn(parseAndSaveSession(response, email))
        } else {
            AccountSignupResult.ConfirmationRequired(email)
        }
    }

    fun signIn(emailValue: String, password: String): PelbeNixAccountSession {
        val email = UniversityEmailIdentity.normalizeEmail(emailValue)
        // Sign-in checks only a basic address shape, not the university domain.
        require(email.contains('@') && email.length <= 254) { "メールアドレスを確認してください。" }
        require(password.isNotBlank()) { "パスワードを入力してください。" }
        val response = authRequest(
            path = "/auth/v1/token?grant_type=password",
            method = "POST",
            payload = JSONObject()
                .put("email", email)
                .put("password", password)
        )
        return parseAndSaveSession(response, email)
    }

    fun verifySignupCode(emailValue: String, codeValue: String): PelbeNixAccountSession {
        val email = UniversityEmailIdentity.normalizeEmail(emailValue)
        // Non-digits are stripped first, so "123 456" becomes "123456" and passes the 6..8 length
        // check.
        val code = codeValue.filter { it.isDigit() }
        require(UniversityEmailIdentity.isUniversityEmail(email)) { "登録に使用した大学メールを確認してください。" }
        require(code.length in 6..8) { "確認コードを入力してください。" }

        val payload = JSONObject()
            .put("email", email)
            .put("token", code)
            .put("type", "signup")
        // The retry sends a copy of the payload with only "type" changed; if the retry also fails,
        // its exception is the one thrown.
        val response = try {
            authRequest("/auth/v1/verify", "POST", payload)
        } catch (exception: AccountServiceException) {
            if (exception.statusCode !in 400..499) {
                throw exception
            }
            // On a client error, retry the same code as an "email" OTP.
            authRequest(
                "/auth/v1/verify",
                "POST",
                JSONObject(payload.toString()).put("type", "email")
            )
        }
        return parseAndSaveSession(response, email)
    }

    /**
     * Returns nothing on success; request failures surface as AccountServiceException from
     * executeJson.
     */
    fun resendSignupCode(emailValue: String) {
        val email = UniversityEmailIdentity.normalizeEmail(emailValue)
        require(UniversityEmailIdentity.isUniversityEmail(email)) { "登録に使用した大学メールを確認してください。" }
        authRequest(
            path = "/auth/v1/resend",
            method = "POST",
            payload = JSONObject()
                .put("email", email)
                .put("type", "signup")
        )
    }

    fun requestPasswordReset(emailValue: String) {
        val email = UniversityEmailIdentity.normalizeEmail(emailValue)
        require(UniversityEmailIdentity.isUniversityEmail(email)) { "登録した大学メールを入力してください。" }
        authRequest(
            path = "/auth/v1/recover",
            method = "POST",
            payload = JSONObject().put("email", email)
        )
    }

    /**
     * The password rule is checked before any network call; the recovery code yields a session
     * that is not yet stored, its access token authorises the PUT that sets the new password, and
     * the session is saved only after both requests succeed, so a failed update leaves the stored
     * session unchanged.
     */
    fun completePasswordReset(
        emailValue: String,
        codeValue: String,
        newPassword: String
    ): PelbeNixAccountSession {
        val email = UniversityEmailIdentity.normalizeEmail(emailValue)
        val code = codeValue.filter { it.isDigit() }
        require(UniversityEmailIdentity.isUniversityEmail(email)) {
            "再設定メールを送った大学メールを確認してください。"
        }
        require(code.length in 6..8) { "再設定コードを入力してください。" }
        validatePassword(newPassword)
        val verified = parseSession(
            authRequest(
                path = "/auth/v1/verify",
                method = "POST",
                payload = JSONObject()
                    .put("email", email)
                    .put("token", code)
                    .put("type", "recovery")
            ),
            email
        )
        authRequest(
            path = "/auth/v1/user",
            method = "PUT",
            payload = JSONObject().put("password", newPassword),
            bearerToken = verified.accessToken
        )
        sessionStore.save(verified)
        return verified
    }

    /**
     * Returns null when nothing is stored or the stored session fails isUsable; a failed refresh
     * throws instead of falling back to the old session.
     */
    fun currentSession(refreshIfNeeded: Boolean = true): PelbeNixAccountSession? {
        val saved = sessionStore.load()?.takeIf { it.isUsable() } ?: return null
        return if (refreshIfNeeded && saved.expiresSoon()) refresh(saved) else saved
    }

    /**
     * The default argument is evaluated on each call, so a bare refresh() reads the store and
     * errors when signed out; the old user id is the fallback in case the refresh reply has no
     * user object.
     */
    fun refresh(current: PelbeNixAccountSession = sessionStore.load() ?: error("ログインしていません。")): PelbeNixAccountSession {
        val response = authRequest(
            path = "/auth/v1/token?grant_type=refresh_token",
            method = "POST",
            payload = JSONObject().put("refresh_token", current.refreshToken)
        )
        return parseAndSaveSession(response, current.email, current.userId)
    }

    fun signOut() {
        val token = sessionStore.load()?.accessToken
        // Server logout errors are swallowed so that the local session is cleared in every case.
        runCatching { token?.takeIf(String::isNotBlank)?.let { authRequest("/auth/v1/logout", "POST", JSONObject(), it) } }
        sessionStore.clear()
    }

    fun loadProfile(): PelbeNixAccountProfile {
        val response = accountRequest("profile")
        return PelbeNixAccountProfile.fromJson(
            response.optJSONObject("profile")
                ?: error("アカウント情報を取得できませんでした。")
        )
    }

    fun claimLegacyBackup(studentId: String, pin: String): PelbeNixAccountProfile {
        val session = currentSession() ?: error("ログインしていません。")
        // Keeps letters and digits, upper-cases them and cuts to 8 characters, so "s12-34567x"
        // becomes "S1234567"; it must equal the id taken from the signed-in email.
        val normalizedStudentId = studentId.filter { it.isLetterOrDigit() }.uppercase(Locale.US).take(8)
        val sessionStudentId = UniversityEmailIdentity.studentIdFromEmail(session.email)
        require(sessionStudentId == normalizedStudentId) {
            "大学メールと現在の学籍番号が一致しません。"
        }
        require(pin.matches(Regex("^[0-9]{4}$"))) { "以前使用していた4桁の復元PINを入力してください。" }
        // Only the hash built from student id and PIN is sent; the PIN must be exactly four ASCII
        // digits.
        val response = accountRequest(
            "claim_legacy_backup",
            JSONObject()
                .put("student_id", normalizedStudentId)
                .put("legacy_backup_hash", AppBackupManager.createCloudBackupKeyHash(normalizedStudentId, pin))
        )
        return PelbeNixAccountProfile.fromJson(
            response.optJSONObject("profile")
                ?: error("移行後のアカウント情報を取得できませんでした。")
        )
    }

    /**
     * Puts "mode" into a copy of extra, so the caller's object is not changed and any "mode" key
     * it holds is overwritten.
     */
    fun accountRequest(mode: String, extra: JSONObject = JSONObject()): JSONObject {
        val session = currentSession() ?: error("ログインしていません。")
        val payload = JSONObject(extra.toString()).put("mode", mode)
        return executeJson(openConnection(accountFunctionUrl, "POST", session.accessToken), payload)
    }

    private fun authRequest(
        path: String,
        method: String,
        payload: JSONObject,
        bearerToken: String? = null
    ): JSONObject {
        val connection = openConnection(projectUrl + path, method, bearerToken ?: anonKey)
        return executeJson(connection, payload)
    }

    private fun openConnection(url: String, method: String, bearerToken: String): HttpURLConnection {
        // Rejects any non-https URL and a blank anon key before a connection is opened.
        require(url.startsWith("https://") && anonKey.isNotBlank()) { "アカウント接続設定が不足しています。" }
        return (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 30_000
            readTimeout = 60_000
            requestMethod = method
            // Only methods other than GET send a body; the calls in this class use POST and PUT.
            doOutput = method != "GET"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("apikey", anonKey)
            setRequestProperty("Authorization", "Bearer $bearerToken")
        }
    }

    /**
     * The payload is written before responseCode is read, because reading the status sends the
     * request; disconnect runs in finally, also when an exception is thrown.
     */
    private fun executeJson(connection: HttpURLConnection, payload: JSONObject?): JSONObject {
        try {
            if (connection.doOutput && payload != null) {
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // A 2xx status reads the body stream, any other status reads errorStream, which may be
            // null and then gives an empty string.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                .orEmpty()
            // A non-JSON body such as "Bad Gateway" becomes {"message":"Bad Gateway"}; an empty
            // body gives an empty message, so userMessage falls back to its generic text.
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("message", raw) }
            // A 2xx reply without an "ok" field counts as success; an explicit false fails even
            // with status 200.
            if (status !in 200..299 || !json.optBoolean("ok", true)) {
                // Takes the error code from error_code, then code, then error, and the message
                // from user_message, then message, then msg, each used only when the earlier one
                // is blank.
                val code = json.optString("error_code").ifBlank {
                    json.optString("code").ifBlank { json.optString("error") }
                }
                val message = json.optString("user_message").ifBlank {
                    json.optString("message").ifBlank { json.optString("msg") }
                }
                throw AccountServiceException(
                    statusCode = status,
                    errorCode = code,
                    message = userMessage(code, message)
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    private fun parseAndSaveSession(
        response: JSONObject,
        fallbackEmail: String,
        fallbackUserId: String = ""
    ): PelbeNixAccountSession {
        val session = parseSession(response, fallbackEmail, fallbackUserId)
        sessionStore.save(session)
        return session
    }

    private fun parseSession(
        response: JSONObject,
        fallbackEmail: String,
        fallbackUserId: String = ""
    ): PelbeNixAccountSession {
        val user = response.optJSONObject("user")
        // Uses expires_at when it is positive, otherwise now plus expires_in, which defaults to
        // 3600; at now = 1,000,000 s with no expiry fields this gives 1,003,600.
        val expiresAt = response.optLong("expires_at").takeIf { it > 0 }
            ?: (System.currentTimeMillis() / 1000 + response.optLong("expires_in", 3_600))
        val session = PelbeNixAccountSession(
            accessToken = response.optString("access_token"),
            refreshToken = response.optString("refresh_token"),
            expiresAtEpochSeconds = expiresAt,
            userId = user?.optString("id").orEmpty().ifBlank { fallbackUserId },
            email = user?.optString("email").orEmpty().ifBlank { fallbackEmail }.lowercase(Locale.US)
        )
        // A reply that fails isUsable ends in IllegalArgumentException rather than a stored
        // session.
        require(session.isUsable()) { "ログイン情報を受け取れませんでした。" }
        return session
    }

    private fun validatePassword(value: String) {
        // "abcdefgh" fails the second check for lacking a digit, while "abcdefg1" passes both.
        require(value.length >= 8) { "パスワードは8文字以上にしてください。" }
        require(value.any { it.isLetter() } && value.any { it.isDigit() }) { "パスワードには英字と数字を含めてください。" }
    }

    /**
     * Codes are matched without regard to case; unknown codes show the server's message, or a
     * generic line when that message is blank.
     */
    private fun userMessage(code: String, fallback: String): String = when (code.lowercase(Locale.US)) {
        "invalid_credentials" -> "メールアドレスまたはパスワードが正しくありません。"
        "user_already_exists", "user_already_registered", "email_exists" -> "このメールアドレスは登録済みです。ログインしてください。"
        "email_not_confirmed" -> "大学メールの確認が完了していません。確認コードを入力してください。"
        "over_email_send_rate_limit", "email_rate_limit_exceeded", "429" -> "メール送信の上限に達しました。しばらく時間を空けてください。"
        else -> fallback.ifBlank { "アカウント処理に失敗しました。" }
    }
}
