/*
 * Holds a signed-in account's access and refresh tokens, expiry in epoch seconds, user id and
 * email, and converts them to and from a JSONObject with snake_case keys. fromJson trims and
 * lowercases the email. isUsable and expiresSoon let callers decide whether a stored session can
 * be used as is or should be renewed.
 */
package com.example.wakayamaportal.account

import java.util.Locale

import org.json.JSONObject

data class PelbeNixAccountSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long,
    val userId: String,
    val email: String
) {
    fun isUsable(): Boolean = accessToken.isNotBlank() && refreshToken.isNotBlank() && userId.isNotBlank() && email.isNotBlank()

    /**
     * The session counts as expiring once 90 seconds or less remain. For example, with expiry 1000
     * and now 910, 1000 <= 1000 gives true; with now 909 it gives false.
     */
    fun expiresSoon(nowEpochSeconds: Long = System.currentTimeMillis() / 1000L): Boolean =
        expiresAtEpochSeconds <= nowEpochSeconds + 90L

    fun toJson(): JSONObject = JSONObject()
        .put("access_token", accessToken)
        .put("refresh_token", refreshToken)
        .put("expires_at", expiresAtEpochSeconds)
        .put("user_id", userId)
        .put("email", email)

    companion object {
        // optString and optLong return empty and 0 for missing keys, so partial JSON gives a
        // session that isUsable rejects instead of throwing.
        fun fromJson(source: JSONObject): PelbeNixAccountSession =
            PelbeNixAccountSession(
                accessToken = source.optString("access_token"),
                refreshToken = source.optString("refresh_token"),
                expiresAtEpochSeconds = source.optLong("expires_at"),
                userId = source.optString("user_id"),
                email = source.optString("email").trim().lowercase(Locale.US)
            )
    }
}
