/*
 * Sends a JSON POST to the configured endpoint for the current account, either to read the plan
 * state or to redeem a code, and returns a PremiumAccessSnapshot tied to that account's user id.
 * Both public calls share one request path: configuration and session are checked first,
 * isCancelled is invoked before connecting and after reading, the account email is added to the
 * payload, and any non-2xx reply becomes a premiumError carrying the server's error field.
 */
package com.example.wakayamaportal.hub

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Talks to the premium (billing) function for the signed-in account: reads the plan state or
 * redeems a premium code. Every answer is checked by parsePremiumAccessState.
 */
internal class PremiumAccessClient(
    private val endpoint: String,
    private val apiKey: String,
    private val sessionProvider: () -> PremiumAccountIdentity?,
    private val isCancelled: () -> Unit,
) {
    fun checkAccess(): PremiumAccessSnapshot = request(JSONObject().put("mode", "premium_status"))

    fun redeemCode(code: String): PremiumAccessSnapshot =
        request(JSONObject().put("mode", "premium_redeem").put("code", code.trim()))

    private fun request(payload: JSONObject): PremiumAccessSnapshot {
        // These checks run before any network work and report status 0, so a status of 0 marks a
        // local precondition rather than an HTTP reply.
        if (endpoint.isBlank() || apiKey.isBlank()) {
            throw premiumError(status = 0, serverCode = "premium_configuration_missing")
        }
        val identity = sessionProvider()
            ?: throw premiumError(status = 0, serverCode = "premium_account_required")
        isCancelled()
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("apikey", apiKey)
            connection.setRequestProperty("Authorization", "Bearer ${identity.bearerToken}")
            payload.put("email", identity.email)
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            val status = connection.responseCode
            // Error replies are read from errorStream, which may be null; the text then becomes
            // empty, the body parses to an empty JSONObject, and optString("error") yields an
            // empty server code.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            isCancelled()
            val body = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                throw premiumError(status = status, serverCode = body.optString("error"))
            }
            return PremiumAccessSnapshot(
                accountUserId = identity.userId,
                state = parsePremiumAccessState(body),
            )
        } finally {
            // Runs on success and on every throw after the connection is opened, including throws
            // from the second isCancelled call.
            connection.disconnect()
        }
    }
}
