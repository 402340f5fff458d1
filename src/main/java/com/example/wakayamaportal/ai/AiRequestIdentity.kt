/*
 * Builds the identity fields that are attached to AI request payloads. loadAiRequestIdentity
 * prefers the current account session: the student id comes from the session email or, failing
 * that, from the loaded profile, and the hash is a SHA-256 of the account user id. Without a
 * session it falls back to values saved in the profile preferences, which
 * aiRequestIdentityFromValues validates. Both paths share one device id, which
 * loadOrCreateAiDeviceId stores once per install. aiAuthorizationToken separately chooses between
 * the session access token and the supplied anon key.
 */
package com.example.wakayamaportal.ai

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import com.example.wakayamaportal.account.PelbeNixAccountSession
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.UniversityEmailIdentity
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class AiRequestIdentity(
    val studentId: String,
    val identityHash: String,
    val nickname: String,
    val deviceId: String,
    val deviceLabel: String,
    val bearerToken: String = ""
) {
    fun attachTo(payload: JSONObject): JSONObject {
        return payload
            .put("student_id", studentId)
            .put("identity_hash", identityHash)
            .put("nickname", nickname)
            .put("device_id", deviceId)
            .put("device_label", deviceLabel)
    }
}

internal fun loadAiRequestIdentity(context: Context): AiRequestIdentity {
    val prefs = context.getSharedPreferences("wakayama_user_profile", Context.MODE_PRIVATE)
    val accountSession = SupabaseAccountService(context).currentSession()
    return if (accountSession != null) {
        val studentId = UniversityEmailIdentity.studentIdFromEmail(accountSession.email)
            ?: runCatching {
                SupabaseAccountService(context).loadProfile().verifiedStudentId
            }.getOrNull()
            ?: error("大学メールの本人確認が完了していません。")
        AiRequestIdentity(
            studentId = studentId,
            identityHash = sha256("pelbenix-account:${accountSession.userId}"),
            nickname = prefs.getString("nickname", "").orEmpty().trim().take(24),
            deviceId = loadOrCreateAiDeviceId(context),
            deviceLabel = Build.MODEL.orEmpty().ifBlank { "PelbeNix Android" }.take(80),
            bearerToken = accountSession.accessToken,
        )
    } else {
        aiRequestIdentityFromValues(
            studentIdValue = prefs.getString("student_id", "").orEmpty(),
            identityHashValue = prefs.getString("backup_key_hash", "").orEmpty(),
            nicknameValue = prefs.getString("nickname", "").orEmpty(),
            deviceIdValue = loadOrCreateAiDeviceId(context),
            deviceLabelValue = Build.MODEL.orEmpty().ifBlank { "PelbeNix Android" },
        )
    }
}

internal fun aiAuthorizationToken(context: Context, anonKey: String): String {
    // An exception while reading the session, a null session and a blank token all fall back to
    // anonKey.
    return runCatching { SupabaseAccountService(context).currentSession()?.accessToken }
        .getOrNull()
        .takeUnless { it.isNullOrBlank() }
        ?: anonKey
}

internal fun aiRequestIdentityFromValues(
    studentIdValue: String,
    identityHashValue: String,
    nicknameValue: String,
    deviceIdValue: String,
    deviceLabelValue: String,
): AiRequestIdentity {
    // Keeps only letters and digits, uppercases them and truncates to 8 characters, so
    // "s-123-4567" becomes "S1234567" and passes. Any other shape fails require with
    // IllegalArgumentException.
    val studentId = studentIdValue.filter { it.isLetterOrDigit() }.uppercase(Locale.US).take(8)
    require(studentId.matches(Regex("^[A-Z][0-9]{7}$"))) { "AI機能を使うには、「その他」のアカウントからログインしてください。" }
    val identityHash = identityHashValue.trim().lowercase(Locale.US)
    require(identityHash.matches(Regex("^[0-9a-f]{64}$"))) { "AI機能を使うには、「その他」のアカウントからログインしてください。" }
    return AiRequestIdentity(
        studentId = studentId,
        identityHash = identityHash,
        nickname = nicknameValue.trim().take(24),
        deviceId = deviceIdValue.trim().take(120),
        deviceLabel = deviceLabelValue.trim().ifBlank { "PelbeNix Android" }.take(80),
    )
}

internal fun JSONObject.attachAiRequestIdentity(context: Context): JSONObject =
    loadAiRequestIdentity(context).attachTo(this)

internal fun loadOrCreateAiDeviceId(context: Context): String {
    val prefs = context.getSharedPreferences("wakayama_ai_access_device", Context.MODE_PRIVATE)
    val existing = prefs.getString("device_id", "").orEmpty()
    if (existing.isNotBlank()) return existing
    // A new id is written only when none is stored, so the same id is returned on every call until
    // these preferences are cleared.
    val generated = "android-${UUID.randomUUID()}"
    prefs.edit { putString("device_id", generated) }
    return generated
}

private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
